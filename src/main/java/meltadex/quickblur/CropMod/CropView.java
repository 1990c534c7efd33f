/*
 * Keeps two rectangles in view pixels: mImageRect, where the bitmap is drawn fitted and centred,
 * and mFrame, which setBitmap and each size change reset to the whole picture. A touch down picks
 * a corner or the whole frame. Each move then reshapes or shifts mFrame, keeping it inside
 * mImageRect and no smaller than MIN_SIZE. getCroppedBitmap maps mFrame back to bitmap pixels, so
 * it needs setBitmap and a layout first.
 */
package meltadex.quickblur.CropMod;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted to the view with a crop frame over it. A touch near a corner of the frame
 * moves that corner; a touch inside it moves the whole frame. The frame stays on the picture.
 */
public class CropView extends View {
    private static final float MIN_SIZE = 32f;
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mImageRect = new RectF();
    private final RectF mFrame = new RectF();
    private Bitmap mBitmap;
    /**
     * Reach around a corner, 24 dp on each axis: 48 pixels at density 2.
     */
    private float mHandle;
    /**
     * -1 when moving the whole frame; else the corner held: 0 left top, 1 right top, 2 left
     * bottom, 3 right bottom.
     */
    private int mCorner;
    private boolean mDragging;
    private float mLastX;
    private float mLastY;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(3);
        mHandle = 24 * getResources().getDisplayMetrics().density;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        fit();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /**
     * Fits the picture into the view and puts the frame around all of it.
     */
    private void fit() {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The smaller ratio makes the whole picture fit. A 2000 by 1000 bitmap in a 1000 by 800
        // view gets 0.5, is drawn 1000 by 500 and sits 150 pixels from the top.
        float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        float width = mBitmap.getWidth() * scale;
        float height = mBitmap.getHeight() * scale;
        mImageRect.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
        mFrame.set(mImageRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, null, mImageRect, null);
            canvas.drawRect(mFrame, mFramePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCorner = findCorner(x, y);
                mDragging = mCorner >= 0 || mFrame.contains(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    if (mCorner >= 0) {
                        moveCorner(x, y);
                    } else {
                        // mLastX and mLastY are updated after every event, so this is the step
                        // since the previous event.
                        moveFrame(x - mLastX, y - mLastY);
                    }
                    invalidate();
                }
                break;
            default:
                // Up, cancel and any other action end the drag; returning true keeps the gesture's
                // later events coming.
                mDragging = false;
                break;
        }
        mLastX = x;
        mLastY = y;
        return true;
    }

    private int findCorner(float x, float y) {
        float[] corners = {mFrame.left, mFrame.top, mFrame.right, mFrame.top, mFrame.left, mFrame.bottom, mFrame.right, mFrame.bottom};
        // The first corner within reach wins, so on a frame at most twice the reach wide, a touch
        // between two corners takes the lower-numbered one.
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - corners[i * 2]) <= mHandle && Math.abs(y - corners[i * 2 + 1]) <= mHandle) {
                return i;
            }
        }
        return -1;
    }

    private void moveCorner(float x, float y) {
        x = Math.min(Math.max(x, mImageRect.left), mImageRect.right);
        y = Math.min(Math.max(y, mImageRect.top), mImageRect.bottom);
        // Even corners are on the left, and corners 0 and 1 are on top. With right at 200,
        // dragging a left corner to 190 gives left = min(190, 168) = 168.
        if (mCorner % 2 == 0) {
            mFrame.left = Math.min(x, mFrame.right - MIN_SIZE);
        } else {
            mFrame.right = Math.max(x, mFrame.left + MIN_SIZE);
        }
        if (mCorner < 2) {
            mFrame.top = Math.min(y, mFrame.bottom - MIN_SIZE);
        } else {
            mFrame.bottom = Math.max(y, mFrame.top + MIN_SIZE);
        }
    }

    private void moveFrame(float dx, float dy) {
        // With the frame 10 pixels inside the picture's left edge, a dx of -30 becomes -10.
        dx = Math.min(Math.max(dx, mImageRect.left - mFrame.left), mImageRect.right - mFrame.right);
        dy = Math.min(Math.max(dy, mImageRect.top - mFrame.top), mImageRect.bottom - mFrame.bottom);
        mFrame.offset(dx, dy);
    }

    /**
     * The part of the picture under the frame, at the picture's own resolution.
     */
    public Bitmap getCroppedBitmap() {
        // One ratio serves both axes because fit scaled both alike. In the 0.5 example the ratio
        // is 2, so a frame edge 100 view pixels into the picture maps to bitmap column 200.
        float scale = mBitmap.getWidth() / mImageRect.width();
        int left = Math.max(0, Math.round((mFrame.left - mImageRect.left) * scale));
        int top = Math.max(0, Math.round((mFrame.top - mImageRect.top) * scale));
        // Rounding can overshoot the bitmap by a pixel, so the sizes are capped at what remains,
        // and Math.max(1, ...) keeps them above zero for createBitmap.
        int width = Math.min(mBitmap.getWidth() - left, Math.round(mFrame.width() * scale));
        int height = Math.min(mBitmap.getHeight() - top, Math.round(mFrame.height() * scale));
        return Bitmap.createBitmap(mBitmap, left, top, Math.max(1, width), Math.max(1, height));
    }
}
