/*
 * Extracts every entry of a zip file on disk into a target directory, streaming each entry through
 * one 1 KB buffer. Returns true once all entries are written and false when a
 * FileNotFoundException occurs. Any other IOException is logged and rethrown.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mobi.zennotix.android.common.utils.Log;

public class ZipUtil {

    private static final String TAG = "ZipUtil";

    public static boolean unzip(final String pathOfZip, final String directoryToZipTo) throws IOException {
        final byte[] buffer = new byte[1024];
        ZipInputStream zipIn = null;

        try {
            zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(pathOfZip)));

            ZipEntry zipEntry;

            while ((zipEntry = zipIn.getNextEntry()) != null) {
                FileOutputStream fos = null;
                try {
                    final String targetPath = directoryToZipTo + File.separator + zipEntry.getName();
                    // Refuse entries that would be written outside the target directory
                    final String canonicalTarget = new File(targetPath).getCanonicalPath();
                    // The trailing separator keeps a sibling such as 'out2' from passing the
                    // prefix test for 'out'. The IOException thrown on a failed test is logged and
                    // rethrown below.
                    final String canonicalDirectory = new File(directoryToZipTo).getCanonicalPath() + File.separator;
                    if (!canonicalTarget.startsWith(canonicalDirectory)) {
                        throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
                    }
                    fos = new FileOutputStream(targetPath);
                    int count;

                    while ((count = zipIn.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                } finally {
                    // Each entry's output stream is closed and the entry finished before
                    // getNextEntry moves on, even when writing fails.
                    IOUtils.closeQuietly(fos);
                    zipIn.closeEntry();
                }
            }

            return true;
        } catch (final FileNotFoundException fnfe) {
            Log.e(TAG, "Could not unzip '" + pathOfZip + "' to '" + directoryToZipTo + "'", fnfe);
        } catch (final IOException ioe) {
            Log.e(TAG, "Could not unzip '" + pathOfZip + "' to '" + directoryToZipTo + "'", ioe);

            throw ioe;
        } finally {
            IOUtils.closeQuietly(zipIn);
        }

        return false;
    }
}
