package be.pellatix.red.mobile.android.ipaper.util;

import android.os.Environment;

import be.pellatix.red.mobile.android.ipaper.exceptions.DmzConnectionException;
import be.pellatix.red.mobile.android.ipaper.receiver.ProgressListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import mobi.zennotix.android.common.utils.Log;

/**
 * Util class for downloading.
 */
public final class DownloadUtil {
    private static final int BUFFER_SIZE = 1024;
    private static final int TIMEOUT = 10000;
    /**
     * Public so callers can recognise a full-storage failure by matching this value against the
     * IOException message.
     */
    public static final String FULL_STORAGE_ERROR_CODE = "enospc";
    private static final String TAG = "DownloadUtil";

    /**
     * Downloads to a url string to a file.
     * @param downloadUrl the url to download the file from.
     * @param file the contents will be save to this file.
     * @return whether the downloading was succesfull.
     * @throws IOException if an IO problem occured.
     */
    public static boolean downloadFile(String downloadUrl, File file) throws IOException {
        return downloadFile(downloadUrl, file, null);
    }

    /**
     * Downloads to a url string to a file and provides feedback on progress.
     * @param downloadUrl the url to download the file from.
     * @param file the contents will be save to this file.
     * @param listener a listener that is updated on download progress.
     * @return whether the downloading was successful.
     * @throws IOException if an IO problem occured.
     */
    public static boolean downloadFile(String downloadUrl, File file, ProgressListener listener) throws IOException {
        BufferedInputStream bis = null;
        OutputStream fos = null;
        try {
            URLConnection con = getConnection(downloadUrl, false);
            // The output stream is opened first because it may set the Range header, and the
            // header must be in place before getContentLength connects.
            fos = getFileOutputStream(file, con);
            // A null stream means a partial file has nothing left to fetch, or its folders could
            // not be made. This returns false instead of throwing.
            if (fos == null) {
                return false;
            }
            // The size is checked against external storage's free space. A content length of -1
            // (size unknown) never exceeds that, so downloads of unknown size go ahead.
            if (con.getContentLength() > Environment.getExternalStorageDirectory().getFreeSpace()) {
                throw new IOException(FULL_STORAGE_ERROR_CODE);
            }
            bis = getInputStream(file, con);
            writeData(bis, fos, listener);
            return true;
        } catch (SocketException e) {
            Log.e(TAG, "Downloading " + downloadUrl + " to " + file + " failed", e);
            throw new DmzConnectionException();
        } catch (UnknownHostException e) {
            Log.e(TAG, "Downloading " + downloadUrl + " to " + file + " failed", e);
            throw new DmzConnectionException();
        } catch (RuntimeException e) {
            Log.e(TAG, "Downloading " + downloadUrl + " to " + file + " failed", e);
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "Downloading " + downloadUrl + " to " + file + " failed", e);
            throw e;
        } finally {
            // Both streams are closed on every path, including the early return where bis is still
            // null.
            IOUtils.closeQuietly(bis, fos);
        }
    }

    /**
     * Applies a 10 s limit to both connecting and each read.
     */
    public static URLConnection getConnection(String downloadUrl, boolean useCaches)
        throws IOException {
        URL url = new URL(downloadUrl);
        URLConnection con = url.openConnection();
        con.setUseCaches(useCaches);
        con.setConnectTimeout(TIMEOUT);
        con.setReadTimeout(TIMEOUT);
        return con;
    }

    public static void writeData(InputStream inputStream, OutputStream outputStream, ProgressListener listener)
        throws IOException {
        byte[] data = new byte[BUFFER_SIZE];
        // read returns -1 only at end of stream. A read of 0 bytes writes nothing and loops again.
        for (int x; (x = inputStream.read(data, 0, BUFFER_SIZE)) >= 0;) {
            outputStream.write(data, 0, x);
            if (listener != null) {
                listener.increaseCurrentCountWith(x);
            }
        }
        // Flushing here lets a write error surface as an exception rather than being swallowed by
        // closeQuietly.
        outputStream.flush();
    }

    private static BufferedInputStream getInputStream(File file, URLConnection con) throws IOException {
        try {
            return new BufferedInputStream(con.getInputStream());
        } catch (FileNotFoundException e) {
            IOUtils.deleteFileQuietly(file);
            throw e;
        }
    }

    private static OutputStream getFileOutputStream(File file, URLConnection con) throws FileNotFoundException {
        BufferedOutputStream fos = null;
        // An existing file counts as a partial download. The request resumes at its length and the
        // stream appends when the answer is that range (Content-Range); for example, a 4096-byte
        // file sends "bytes=4096-". A server that ignores the range sends the whole file, which
        // then replaces the partial one.
        boolean partiallyDownloaded = file.exists();
        if (partiallyDownloaded) {
            long downloadedLength = file.length();
            con.setRequestProperty("RANGE", "bytes=" + downloadedLength + "-");
            if (con.getContentLength() == 0) {
                return fos;
            }
            partiallyDownloaded = con.getHeaderField("Content-Range") != null;
        } else if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            Log.e(TAG, "Folders for " + file.getPath() + " could not be created.");
            return fos;
        }
        fos = new BufferedOutputStream(new FileOutputStream(file, partiallyDownloaded), DownloadUtil.BUFFER_SIZE);

        return fos;
    }

    /**
     * Private constructor to ensure that this utility class cannot be instantiated.
     */
    private DownloadUtil() {
    }
}
