// Replacement for the StickerView library: draws its stickers over its children, selects and drags
// one by touch, and hands touches on the icons at the selected sticker's corners to their events.
package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

public class FlipHorizontallyEvent implements StickerIconEvent {
    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        stickerView.flipCurrentSticker();
    }
}
