package be.pellatix.red.mobile.android.ipaper.exceptions;

/**
 * throw if external storage is not available
 */
public class ExternalStorageNotAvailableException extends IllegalStateException {
}
