package meltadex.quickblur.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import meltadex.quickblur.R;
import meltadex.quickblur.gallery.BaseImage;

import java.util.HashSet;
import java.util.Set;

/**
 * ImageView that records a brush stroke over its bitmap, shows a magnified circular loupe near the
 * finger, and reports the touched bitmap pixels when the finger lifts.
 */
public class BrushView extends ImageView implements BaseImage {

  private boolean isBitmapDrawable = false;
  /**
   * Default scale to apply to the Loupe
   */
  private int mFactor = 2;
  /**
   * Path used for clipping the Loupe image to get the shape of a Circle
   */
  private Path mLoupePath = new Path();
  private Path mBlurPath = new Path();
  private Path mBlurLoupePath = new Path();
  /**
   * Matrix used for scaling the Loupe image
   */
  private Matrix mDrawMatrix = new Matrix();
  private RectF mDrawableBounds = new RectF();
  /**
   * Paint used for rendering the Loupe border.
   */
  private Paint mLupeBorderPaint;
  private Paint mBlurPaint;
  private Paint mLoupeBlurPaint;
  /**
   * Gravity used to position the Loupe: the low four bits hold the vertical
   * part, the next four bits the horizontal part (default: left, top)
   */
  private int mGravity = 68;
  /**
   * The radius of the Loupe
   */
  private int mLoupeRadius;
  /**
   * Center of the Loupe and of the current touch
   */
  private float mLoupeCenterX;
  private float mLoupeCenterY;
  private float mCenterX;
  private float mCenterY;
  private int mOffsetX = 0;
  private int mOffsetY = 0;
  /**
   * Additional offset applied to the Loupe position
   */
  private int mExtraOffsetX;
  private int mExtraOffsetY;
  private boolean mIsTouching = false;
  boolean mDown = false;
  boolean mAddedFisrPoint = false;
  private int mBrushRadius = 14;
  /**
   * Touched points in bitmap pixel coordinates for the current stroke; cleared on lift.
   */
  private Set<PointF> points = new HashSet<>();
  /**
   * No-op default so finish can be called without a null check.
   */
  private DrawFinishedHadler drawFinishedHadler = new DrawFinishedHadler (){
    @Override
    public void finish(Set<PointF> points) {}
  };
  public interface DrawFinishedHadler {
    void finish(Set<PointF> points);
  }

  boolean outBound = false;

  /**
   * Bitmap and canvas used, these are used for drawing the Loupe
   */
  private Bitmap mBitmapForLoupe;
  private Canvas mCanvasForLoupe;

  /**
   * 240 is 0xF0, bits 4–7 of the gravity; the default 68 (0x44) gives vertical 4 (top) and
   * horizontal 64 (left).
   */
  private static final int HORIZONTAL_MASK = 240;

  public BrushView(Context context) {
    this(context, null);
  }

  public BrushView(Context context, AttributeSet attrs) {
    super(context, attrs);

    configDrawing();
    initPaints();

    // 70 dp in pixels; at density 2 this is 140 px.
    this.mLoupeRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
        getResources().getDisplayMetrics());
    this.mExtraOffsetX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
        getResources().getDisplayMetrics());
    this.mExtraOffsetY = mExtraOffsetX;
  }

  private void configDrawing() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      // Use software rendering on older versions
      setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
  }

  private void initPaints() {
    mLupeBorderPaint = new Paint();
    mLupeBorderPaint.setStrokeWidth(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
            .getDisplayMetrics()));
    mLupeBorderPaint.setStyle(Paint.Style.STROKE);
    mLupeBorderPaint.setColor(Color.WHITE);
    mLupeBorderPaint.setAlpha(127);

    mBlurPaint = new Paint();
    mBlurPaint.setColor(getResources().getColor(R.color.blur_loupe_color));
    mBlurPaint.setAntiAlias(true);
    // Paints into the bitmap copy at the brush diameter: radius 14 gives 28 px.
    mBlurPaint.setStrokeWidth(mBrushRadius * 2);
    mBlurPaint.setStyle(Paint.Style.STROKE);
    mBlurPaint.setStrokeJoin(Paint.Join.ROUND);
    mBlurPaint.setStrokeCap(Paint.Cap.ROUND);
    mBlurPaint.setAlpha(127);

    mLoupeBlurPaint = new Paint();
    mLoupeBlurPaint.setColor(getResources().getColor(R.color.blur_loupe_color));
    mLoupeBlurPaint.setAntiAlias(true);
    // Draws the live path on the view canvas, at a width equal to the radius.
    mLoupeBlurPaint.setStrokeWidth(mBrushRadius);
    mLoupeBlurPaint.setStyle(Paint.Style.STROKE);
    mLoupeBlurPaint.setStrokeJoin(Paint.Join.ROUND);
    mLoupeBlurPaint.setStrokeCap(Paint.Cap.ROUND);
    mLoupeBlurPaint.setAlpha(127);
  }

  public void setMFactor(int factor) {
    mFactor = factor;
  }

  /**
   * Updates the radius of the Loupe
   *
   * @param radius New Loupe radius to apply
   */
  public void setRadius(final int radius) {
    this.mLoupeRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius,
        getResources().getDisplayMetrics());
    //This is called here to apply the gravity taking into account the radius previously updated
    setGravity(mGravity);
  }

  /**
   * Apply the gravity to position the Loupe. Unknown values leave the current offset unchanged
   *
   * @param gravity To apply
   */
  public void setGravity(final int gravity) {
    int v = gravity & 0xf;
    switch (v) {
      case 4: // top
        // Example with a radius of 140 and an extra offset of 30: -(140 + 35 + 30) = -205.
        this.mOffsetY = -(this.mLoupeRadius + this.mLoupeRadius / 4 + this.mExtraOffsetY);
        break;
      case 2: // bottom
        this.mOffsetY = 0;
        break;
      case 1: // center vertical
        this.mOffsetY = this.mLoupeRadius / 2 + this.mExtraOffsetY;
        break;
    }

    int h = gravity & HORIZONTAL_MASK;
    switch (h) {
      case 64: // left
        this.mOffsetX = -(this.mLoupeRadius / 2 + this.mExtraOffsetX);
        break;
      case 32: // right
        this.mOffsetX = 0;
        break;
      case 16: // center horizontal
        this.mOffsetX = this.mLoupeRadius / 2 + this.mExtraOffsetX;
        break;
    }
    // Stored even when unmatched, so setRadius reapplies the same value.
    mGravity = gravity;
  }

  /**
   * Tracks the brush stroke and the Loupe position while the user touches the view
   *
   * @param event MotionEvent to process
   * @return always true
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getAction();

    this.outBound = false;
    // Any action except UP and CANCEL counts as touching, including secondary-pointer actions.
    this.mIsTouching =
        action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_UP;
    this.mLoupeCenterX = event.getX() + mOffsetX;
    this.mLoupeCenterY = event.getY() + mOffsetY;

    // If the loupe would rise above the view, it moves three radii lower. Example: radius 140,
    // offset -205, touch y 100 gives -105, then 315. outBound lets drawLoupe undo the shift.
    if (this.mLoupeCenterY - this.mLoupeRadius / 2 < 0) {
      this.mLoupeCenterY += this.mLoupeRadius * 3;
      this.outBound = true;
    }

    mCenterX = event.getX();
    mCenterY = event.getY();
    mDown = action == MotionEvent.ACTION_DOWN;

    if(mDown) {
      mBlurPath.moveTo(event.getX(), event.getY());
      // The drawable must be a BitmapDrawable, or this cast fails.
      Bitmap drawableBitmap = ((BitmapDrawable) getDrawable()).getBitmap();
      // A fresh ARGB_8888 copy at the bitmap's own size is built on each DOWN. The stroke is
      // painted onto it, not onto the source.
      mBitmapForLoupe =
          Bitmap.createBitmap(drawableBitmap.getWidth(), drawableBitmap.getHeight(),
              Bitmap.Config.ARGB_8888);
      mDrawableBounds.set(getDrawable().getBounds());
      mCanvasForLoupe = new Canvas(mBitmapForLoupe);
      mCanvasForLoupe.drawBitmap(drawableBitmap, 0, 0, null);
    }

    // Only later events extend the path; DOWN already started it with moveTo.
    if(mIsTouching && !mDown) mBlurPath.lineTo(event.getX(), event.getY());

    if(!mIsTouching) {
      mBlurPath.reset();
      mBlurLoupePath.reset();
      mAddedFisrPoint = false;
      // Hands over a copy, so the handler keeps its points after clear().
      drawFinishedHadler.finish(new HashSet<>(points));
      points.clear();
    }

    invalidate();
    invalidateSelf();
    // Returning true keeps the MOVE and UP events of this gesture coming here.
    return true;
  }

  /**
   * Updates the cached bounds of the drawable
   *
   * @param who The drawable that is requesting the update
   */
  @Override
  public void invalidateDrawable(final Drawable who) {
    // Only a BitmapDrawable enables the loupe. After mapRect, the bounds are in view coordinates.
    if (who instanceof BitmapDrawable) {
      isBitmapDrawable = true;
      Matrix currentImageMatrix = getImageMatrix();
      mDrawableBounds.set(who.getBounds());
      currentImageMatrix.mapRect(mDrawableBounds);
    }
    super.invalidateDrawable(who);
  }

  /**
   * Draws the Loupe if the user is touching the ImageView
   *
   * @param canvas Canvas where the image will be drawn, to control
   */
  @Override
  public void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    if (mIsTouching && mCanvasForLoupe != null && mBitmapForLoupe != null) {
      // The stroke is drawn first, so the newest segment is already in the loupe bitmap.
      drawBlurPoints(canvas);
      drawLoupe(canvas);
    }
  }

  /**
   * Draws the Loupe in the ImageView. At the moment the image is always centered in the Loupe
   *
   * @param canvas Canvas where the Loupe will be drawn, to control
   */
  private void drawLoupe(final Canvas canvas) {
    if (!isBitmapDrawable) {
      Log.w("LoupeView",
          "In order to get zoom in your images the src image should be a Bitmap");
      return;
    }

    // save and restore limit the circle clip to the loupe.
    canvas.save();
    clipCircle(canvas);

    mDrawMatrix.reset();
    mDrawMatrix.preScale(mFactor, mFactor);
    mDrawMatrix.postConcat(getImageMatrix());

    float x = mCenterX - mDrawableBounds.left;
    float y = mCenterY - mDrawableBounds.top - mOffsetY;

    // Mirrors the three-radius shift made in onTouchEvent.
    if(outBound) y-= this.mLoupeRadius * 3;

    // Holds the touch point fixed under the scale. With factor 2 and x 100, scaling gives 200 and
    // the shift of -100 returns it to 100 (unscaled image matrix).
    mDrawMatrix.postTranslate(-x * (mFactor - 1), -y * (mFactor - 1));

    canvas.drawBitmap(mBitmapForLoupe, mDrawMatrix, null);
    canvas.drawCircle(mLoupeCenterX, mLoupeCenterY, mLoupeRadius, mLupeBorderPaint);
    canvas.drawCircle(mLoupeCenterX, mLoupeCenterY, mBrushRadius, mLupeBorderPaint);
    canvas.restore();
  }

  /**
   * Clips the canvas in a Circle path
   *
   * @param canvas View Canvas
   */
  private void clipCircle(final Canvas canvas) {
    // The path is rebuilt on every draw at the current Loupe position
    mLoupePath.reset();
    mLoupePath.addCircle(mLoupeCenterX, mLoupeCenterY, mLoupeRadius, Path.Direction.CW);
    canvas.clipPath(mLoupePath);
  }

  private void drawBlurPoints(final Canvas canvas) {
    canvas.drawPath(mBlurPath, mLoupeBlurPaint);

    // Maps view pixels to bitmap pixels. Example: a bitmap 2000 wide shown 1000 wide gives 2;
    // touch 600 with left 100 gives bitmapX = 1000.
    float scaleX = mBitmapForLoupe.getWidth() / (mDrawableBounds.right - mDrawableBounds.left);
    float scaleY = mBitmapForLoupe.getHeight() / (mDrawableBounds.bottom - mDrawableBounds.top);

    float bitmapX = (mCenterX * scaleX) - (mDrawableBounds.left * scaleX);
    float bitmapY = (mCenterY * scaleY) - (mDrawableBounds.top * scaleY);

    // Starts a subpath on DOWN, or at the first point after a reset.
    if(mDown || !mAddedFisrPoint) {
      mAddedFisrPoint = true;
      mBlurLoupePath.moveTo(bitmapX, bitmapY);
    }

    if(mIsTouching && !mDown) mBlurLoupePath.lineTo(bitmapX, bitmapY);

    // Coordinates are truncated to whole bitmap pixels.
    points.add(new PointF((int) bitmapX, (int) bitmapY));
    mCanvasForLoupe.drawPath(mBlurLoupePath, mBlurPaint);
  }

  /**
   * Invalidates the drawable so the view is redrawn
   */
  private void invalidateSelf() {
    getDrawable().invalidateSelf();
  }

  public void setDrawFinishedHadler(DrawFinishedHadler handler) {
    this.drawFinishedHadler = handler;
  }

  /**
   * Keeps both stroke widths in step; only paths drawn later are affected.
   */
  public void setmBrushRadius(int radius) {
    this.mBrushRadius = radius;
    mBlurPaint.setStrokeWidth(radius * 2);
    mLoupeBlurPaint.setStrokeWidth(radius);
  }
}
