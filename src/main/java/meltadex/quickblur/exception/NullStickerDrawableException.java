/*
 * Checked exception whose message is the sticker name passed in.
 */
package meltadex.quickblur.exception;

public class NullStickerDrawableException extends Exception {
    public NullStickerDrawableException(String stickerName) {
        super(stickerName);
    }
}
