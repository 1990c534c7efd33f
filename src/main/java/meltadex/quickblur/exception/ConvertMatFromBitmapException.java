/*
 * Checked exception that stores only the message given by its caller.
 */
package meltadex.quickblur.exception;

public class ConvertMatFromBitmapException extends Exception {
    public ConvertMatFromBitmapException(String message) {
        super(message);
    }
}
