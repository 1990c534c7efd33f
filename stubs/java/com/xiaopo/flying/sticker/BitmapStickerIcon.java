// Replacement for the StickerView library: draws its stickers over its children, selects and drags
// one by touch, and hands touches on the icons at the selected sticker's corners to their events.
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class BitmapStickerIcon {
    public static final int LEFT_TOP = 0;
    public static final int RIGHT_TOP = 1;
    public static final int RIGHT_BOTOM = 3;
    static final float RADIUS = 30f;

    final int position;
    private final Drawable drawable;
    StickerIconEvent iconEvent;
    boolean dynamic = false;
    float x;
    float y;

    public BitmapStickerIcon(Drawable drawable, int position) {
        this.drawable = drawable;
        this.position = position;
    }

    public void setIconEvent(StickerIconEvent iconEvent) {
        this.iconEvent = iconEvent;
    }

    /**
     * A dynamic icon shows only once its sticker has been moved or zoomed: before that there is
     * nothing for it to confirm.
     */
    public void dynamic() {
        dynamic = true;
    }

    boolean isHit(float touchX, float touchY) {
        float dx = touchX - x;
        float dy = touchY - y;
        return dx * dx + dy * dy <= RADIUS * RADIUS;
    }

    void draw(Canvas canvas) {
        drawable.setBounds((int) (x - RADIUS), (int) (y - RADIUS), (int) (x + RADIUS), (int) (y + RADIUS));
        drawable.draw(canvas);
    }
}
