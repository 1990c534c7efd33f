// Replacement for the StickerView library: draws its stickers over its children, selects and drags
// one by touch, and hands touches on the icons at the selected sticker's corners to their events.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class StickerView extends FrameLayout {
    private final List<Sticker> stickers = new ArrayList<>();
    private final List<Sticker> unplaced = new ArrayList<>();
    /**
     * This list stays empty until setIcons, while the library starts with delete, zoom and flip
     * icons.
     */
    private List<BitmapStickerIcon> icons = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Sticker currentSticker;
    private BitmapStickerIcon currentIcon;
    private boolean constrained;
    private boolean moved;
    private final Matrix downMatrix = new Matrix();
    private float downX;
    private float downY;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * In this stub attrs only reach FrameLayout, and the border and icons are always drawn for the
     * selected sticker. The library also reads its showBorder and showIcons attributes.
     */
    public StickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The new sticker is selected, centred and scaled to half the view; a view not laid out yet
     * places it once it has a size.
     */
    public StickerView addSticker(Sticker sticker) {
        stickers.add(sticker);
        currentSticker = sticker;
        moved = false;
        if (getWidth() > 0 && getHeight() > 0) {
            place(sticker);
        } else {
            unplaced.add(sticker);
        }
        invalidate();
        return this;
    }

    private void place(Sticker sticker) {
        float scale = Math.min((float) getWidth() / sticker.getWidth(), (float) getHeight() / sticker.getHeight()) / 2f;
        sticker.matrix.setTranslate((getWidth() - sticker.getWidth()) / 2f, (getHeight() - sticker.getHeight()) / 2f);
        sticker.matrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (Sticker sticker : unplaced) {
            place(sticker);
        }
        unplaced.clear();
    }

    public boolean removeCurrentSticker() {
        if (currentSticker == null) {
            return false;
        }
        stickers.remove(currentSticker);
        unplaced.remove(currentSticker);
        currentSticker = null;
        invalidate();
        return true;
    }

    public void removeAllStickers() {
        stickers.clear();
        unplaced.clear();
        currentSticker = null;
        invalidate();
    }

    public Sticker getCurrentSticker() {
        return currentSticker;
    }

    public Sticker getFirstSticker() {
        return stickers.isEmpty() ? null : stickers.get(0);
    }

    public void setIcons(List<BitmapStickerIcon> icons) {
        this.icons = new ArrayList<>(icons);
        invalidate();
    }

    /**
     * Locking has no effect in this stub. In the library a locked view leaves its stickers alone
     * when touched.
     */
    public StickerView setLocked(boolean locked) {
        return this;
    }

    /**
     * A constrained sticker keeps its centre inside the view.
     */
    public StickerView setConstrained(boolean constrained) {
        this.constrained = constrained;
        return this;
    }

    /**
     * Scales the selected sticker about its centre by how far the finger is from that centre now,
     * against where the touch began.
     */
    public void zoomCurrentSticker(MotionEvent event) {
        if (currentSticker == null) {
            return;
        }
        RectF bound = currentSticker.getMappedBound();
        float startDistance = (float) Math.hypot(downX - bound.centerX(), downY - bound.centerY());
        float distance = (float) Math.hypot(event.getX() - bound.centerX(), event.getY() - bound.centerY());
        if (startDistance > 0) {
            float scale = distance / startDistance;
            currentSticker.matrix.set(downMatrix);
            RectF downBound = new RectF(0, 0, currentSticker.getWidth(), currentSticker.getHeight());
            downMatrix.mapRect(downBound);
            currentSticker.matrix.postScale(scale, scale, downBound.centerX(), downBound.centerY());
            moved = true;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                currentIcon = findIcon(downX, downY);
                if (currentIcon == null) {
                    currentSticker = findSticker(downX, downY);
                }
                if (currentSticker == null) {
                    return false;
                }
                downMatrix.set(currentSticker.matrix);
                if (currentIcon != null && currentIcon.iconEvent != null) {
                    currentIcon.iconEvent.onActionDown(this, event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentIcon != null) {
                    if (currentIcon.iconEvent != null) {
                        currentIcon.iconEvent.onActionMove(this, event);
                    }
                } else if (currentSticker != null) {
                    drag(event.getX() - downX, event.getY() - downY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentIcon != null && currentIcon.iconEvent != null) {
                    currentIcon.iconEvent.onActionUp(this, event);
                }
                currentIcon = null;
                break;
            // Second fingers are ignored in this stub, while the library zooms and rotates the
            // selected sticker with a two-finger pinch.
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void drag(float dx, float dy) {
        currentSticker.matrix.set(downMatrix);
        currentSticker.matrix.postTranslate(dx, dy);
        if (constrained) {
            RectF bound = currentSticker.getMappedBound();
            float x = Math.min(Math.max(bound.centerX(), 0), getWidth()) - bound.centerX();
            float y = Math.min(Math.max(bound.centerY(), 0), getHeight()) - bound.centerY();
            currentSticker.matrix.postTranslate(x, y);
        }
        moved = true;
    }

    private BitmapStickerIcon findIcon(float x, float y) {
        if (currentSticker == null) {
            return null;
        }
        placeIcons();
        for (BitmapStickerIcon icon : icons) {
            if (isShown(icon) && icon.isHit(x, y)) {
                return icon;
            }
        }
        return null;
    }

    private boolean isShown(BitmapStickerIcon icon) {
        return !icon.dynamic || moved;
    }

    /**
     * The topmost sticker under the point.
     */
    private Sticker findSticker(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (currentSticker == null) {
            return;
        }
        float[] corners = placeIcons();
        canvas.drawLine(corners[0], corners[1], corners[2], corners[3], borderPaint);
        canvas.drawLine(corners[2], corners[3], corners[6], corners[7], borderPaint);
        canvas.drawLine(corners[6], corners[7], corners[4], corners[5], borderPaint);
        canvas.drawLine(corners[4], corners[5], corners[0], corners[1], borderPaint);
        for (BitmapStickerIcon icon : icons) {
            if (isShown(icon)) {
                icon.draw(canvas);
            }
        }
    }

    /**
     * Puts each icon at its corner of the selected sticker; returns the corners in the order left
     * top, right top, left bottom, right bottom.
     */
    private float[] placeIcons() {
        float w = currentSticker.getWidth();
        float h = currentSticker.getHeight();
        float[] corners = {0, 0, w, 0, 0, h, w, h};
        currentSticker.matrix.mapPoints(corners);
        for (BitmapStickerIcon icon : icons) {
            icon.x = corners[icon.position * 2];
            icon.y = corners[icon.position * 2 + 1];
        }
        return corners;
    }
}
