// Replacement for the StickerView library: draws its stickers over its children, selects and drags
// one by touch, and hands touches on the icons at the selected sticker's corners to their events.
package com.xiaopo.flying.sticker;

public class FlipHorizontallyEvent implements StickerIconEvent {
}
