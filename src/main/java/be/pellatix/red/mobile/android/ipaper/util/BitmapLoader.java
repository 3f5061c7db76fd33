/*
 * AsyncTask that decodes the file at path on a background thread, with options supplied by the
 * subclass, and skips the decode if cancelled once options exist. cancel() also asks the running
 * decode to stop through the stored options.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

public abstract class BitmapLoader extends AsyncTask<Void, Bitmap, Bitmap> {
    
    private final String path;
    private BitmapFactory.Options options;
    
    public BitmapLoader(String path) {
        super();
        this.path = path;
    }

    @Override
    protected final Bitmap doInBackground(Void... params) {
        options = getOptions(path);
        
        return !isCancelled() ? BitmapFactory.decodeFile(path, options) : null;
    }

    public final BitmapFactory.Options getOptions() {
        return options;
    }

    public void cancel() {
        // requestCancelDecode runs only when cancel(true) succeeded and the options have already
        // been built.
        if (cancel(true) && getOptions() != null) {
            getOptions().requestCancelDecode();
        }
    }

    public abstract BitmapFactory.Options getOptions(String path);
    
}
