package be.pellatix.red.mobile.android.ipaper.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import be.pellatix.red.mobile.android.ipaper.receiver.PictureDownloadedHandler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads an image in the background and shows it in an ImageView. The handler hears of the
 * outcome on the UI thread.
 */
public class ImageDownloader {

    private final PictureDownloadedHandler handler;

    public ImageDownloader(PictureDownloadedHandler handler) {
        this.handler = handler;
    }

    /**
     * Starts the download of url into imageView. The returned task can be cancelled, and a
     * cancelled task leaves the view and the handler alone.
     */
    public BitmapDownloaderTask download(String url, ImageView imageView) {
        final BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
        task.execute(url);
        return task;
    }

    /**
     * GETs the url and decodes the body as a bitmap.
     */
    public class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {

        private final ImageView imageView;
        private Exception exception;

        private BitmapDownloaderTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            InputStream in = null;
            try {
                in = DownloadUtil.getConnection(params[0], false).getInputStream();
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    throw new IOException("Could not decode image " + params[0]);
                }
                return bitmap;
            } catch (Exception e) {
                exception = e;
                return null;
            } finally {
                IOUtils.closeQuietly(in);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                handler.handlePictureDownloaded(imageView);
            } else {
                handler.handlePictureError(imageView, exception);
            }
        }
    }
}
