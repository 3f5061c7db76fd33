/*
 * Holds the AsyncTask and the decode options of one bitmap load, so that a single cancel() stops
 * both: it cancels the task with interruption and asks BitmapFactory to stop a decode in progress.
 * getBitmapUnscaled checks the task's cancelled flag before building options and again before
 * decoding. It stores the options so that cancel() can reach them.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

public final class AsyncBitmapLoader {
    
    private AsyncTask task;
    private BitmapFactory.Options options;
    
    public void setTask(AsyncTask task) {
        this.task = task;
    }
    
    public void setOptions(BitmapFactory.Options options) {
        this.options = options;
    }
    
    public void cancel() {
        cancel(task);
        task = null;
        
        cancel(options);
        options = null;
    }
    
    private static void cancel(AsyncTask task) {
        if (task != null) {
            task.cancel(true);
        }
    }
    
    private static void cancel(BitmapFactory.Options options) {
        if (options != null) {
            options.requestCancelDecode();
        }
    }
    
    public Bitmap getBitmapUnscaled(AsyncTask task, String path, Context ctx) {
        BitmapFactory.Options options = getOptions(task, path, ctx);
        // Stored before decoding starts, so a cancel() during the decode can call
        // requestCancelDecode on these options.
        setOptions(options);
        
        return options != null ? getBitmapUnscaled(path, options, task) : null;
    }
    
    private Bitmap getBitmapUnscaled(String path, BitmapFactory.Options options, AsyncTask task) {
        // Returns null when the task was cancelled after the options were built.
        return !task.isCancelled() ? BitmapUtil.decodeBitmapUnscaled(path, options) : null;
    }
    
    private static BitmapFactory.Options getOptions(AsyncTask task, String path, Context ctx) {
        return !task.isCancelled() ? BitmapUtil.createOptions(path, ctx) : null;
    }
    
}
