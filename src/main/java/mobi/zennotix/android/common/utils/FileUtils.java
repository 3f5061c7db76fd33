/*
 * Static file helpers for writing and reading strings, copying bytes, finding cache folders,
 * deleting folder trees, creating parent folders and measuring free space. Errors are swallowed
 * and reported as false, as a partial or empty string, or as null, so callers must check each
 * result. getCacheFolder tries the external cache first unless told to stay private, then falls
 * back to the internal one; both create the named subfolder. Streams are closed in finally blocks.
 */
package mobi.zennotix.android.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;

/**
 * FileUtils.
 */
public final class FileUtils {

	/**
	 * Chunk size for each copy loop, and the buffer size for the streams in copyFile.
	 */
	private static final int BUFFER_SIZE = 1024;

	private FileUtils() {
		// No direct instations needed
	}

	/**
	 * Overwrites toFile, since FileWriter opens without append; returns false for a null file or
	 * any exception.
	 */
	public static boolean writeStringToFile(final String inData, final File toFile) {
		boolean success = false;
		if (toFile != null) {
			BufferedReader input = null;
			BufferedWriter output = null;
			try {
				input = new BufferedReader(new StringReader(inData));
				output = new BufferedWriter(new FileWriter(toFile));

				final char[] buffer = new char[BUFFER_SIZE];
				while (true) {
					// read gives -1 at the end, so 2500 chars go out as 1024, 1024 and 452.
					final int count = input.read(buffer, 0, BUFFER_SIZE);
					if (count == -1) {
						break;
					}
					output.write(buffer, 0, count);
				}
				success = true;
			} catch (final Exception e) {
				// Can safely be ignored
			} finally {
				IOUtils.close(input);
				IOUtils.close(output);
			}
		}
		return success;
	}

	/**
	 * Returns "" for a null file. Lines are joined with no separator, so "a\nb" reads back as
	 * "ab", and text read before an exception is still returned.
	 */
	public static String readStringFromFile(final File inFile) {
		final StringBuilder formatted;
		if (inFile == null) {
			formatted = new StringBuilder("");
		} else {
			formatted = new StringBuilder((int) inFile.length());

			BufferedReader input = null;
			try {
				input = new BufferedReader(new FileReader(inFile));

				while (true) {
					String line = input.readLine();
					if (line == null) {
						break;
					}
					formatted.append(line);
				}

			} catch (final Exception e) {
				// Can safely be ignored
			} finally {
				IOUtils.close(input);
			}
		}

		return formatted.toString();
	}

	public static boolean copyFile(final File fromFile, final File toFile) {
		boolean success = false;
		// Because of the short-circuit order, an existing toFile is deleted only when the source
		// exists. If toFile cannot be deleted, the method returns false before anything is opened.
		if (fromFile != null && toFile != null && fromFile.exists() && (!toFile.exists() || toFile.delete())) {
			BufferedInputStream input = null;
			BufferedOutputStream output = null;
			try {
				final byte[] buffer = new byte[BUFFER_SIZE];
				input = new BufferedInputStream(new FileInputStream(fromFile), BUFFER_SIZE);
				output = new BufferedOutputStream(new FileOutputStream(toFile), BUFFER_SIZE);

				int count;
				while ((count = input.read(buffer, 0, BUFFER_SIZE)) != -1) {
					output.write(buffer, 0, count);
				}
				// Success is set only after the flush has passed the last buffered bytes to the
				// file stream.
				output.flush();
				success = true;
			} catch (final Exception e) {
				// Can safely be ignored
			} finally {
				IOUtils.close(input);
				IOUtils.close(output);
			}
		}

		return success;
	}

	public static File getCacheFolder(final Context inContext, final String inUniqueName) {
		return getCacheFolder(inContext, inUniqueName, false);
	}

	/**
	 * With onlyReallyPrivate true the external cache is skipped. Otherwise a null external result
	 * falls back to the internal one, so null comes back only for a null context.
	 */
	public static File getCacheFolder(final Context inContext, final String inUniqueName, final boolean onlyReallyPrivate) {
		File cache = null;
		if (!onlyReallyPrivate) {
			cache = FileUtils.getExternalCacheFolder(inContext, inUniqueName);
		}
		if (cache == null) {
			cache = FileUtils.getInternalCacheFolder(inContext, inUniqueName);
		}
		return cache;
	}

	public static File getInternalCacheFolder(final Context inContext, final String inUniqueName) {
		final File cache;
		if (inContext == null) {
			cache = null;
		} else {
			cache = new File(inContext.getCacheDir(), inUniqueName);
			if (!cache.exists()) {
				cache.mkdirs();
			}
		}

		return cache;
	}

	public static File getExternalCacheFolder(final Context inContext, final String inUniqueName) {
		final File externalDir;

		// External storage is used when it is mounted or when it is built in rather than
		// removable; removable storage that is not mounted gives null.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !FileUtils.isExternalStorageRemovable()) {
			externalDir = FileUtils.getExternalCacheDir(inContext);
		} else {
			externalDir = null;
		}

		final File cache;
		if (externalDir != null) {
			cache = new File(externalDir, inUniqueName);
			if (!cache.exists()) {
				cache.mkdirs();
			}
		} else {
			cache = null;
		}
		return cache;
	}

	@SuppressLint("NewApi")
	public static File getExternalCacheDir(final Context inContext) {
		final File externalDir;

		if (inContext == null) {
			externalDir = null;
		} else if (FileUtils.hasExternalCacheDir()) {
			externalDir = inContext.getExternalCacheDir();
		} else {

			// Below FROYO the path is built by hand, e.g. <storage
			// root>/Android/data/<package>/cache/.
			final String cacheDir = "/Android/data/" + inContext.getPackageName() + "/cache/";
			externalDir = new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
		}
		return externalDir;
	}

	private static boolean hasExternalCacheDir() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			return true;
		}
		return false;
	}

	@SuppressLint("NewApi")
	private static boolean isExternalStorageRemovable() {
		// Before GINGERBREAD, storage is assumed removable, so only the mounted state decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return Environment.isExternalStorageRemovable();
		}
		return true;
	}

	/**
	 * Deletes children depth first, then the folder itself. The first failure returns false and
	 * leaves earlier deletions in place. A plain file is deleted directly; null gives false.
	 */
	public static boolean deleteDir(final File inDir) {
		if (inDir != null && inDir.isDirectory()) {
			final String[] children = inDir.list();
			for (int i = 0; i < children.length; i++) {
				final boolean success = FileUtils.deleteDir(new File(inDir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return inDir != null && inDir.delete();
	}

	public static void createParentDirectories(final File inFile) {
		if (inFile != null) {
			final File parentDir = inFile.getParentFile();
			if (parentDir != null && !parentDir.exists()) {
				parentDir.mkdirs();
			}
		}
	}

	public static long getAvailableStorage(final File inFile) {
		long availableStorage;

		if (inFile == null || !inFile.isDirectory()) {
			availableStorage = 0;
		} else {
			try {
				final StatFs stat = new StatFs(inFile.getAbsolutePath());
				// The long cast comes before the multiply: 1,000,000 blocks of 4096 bytes is
				// 4,096,000,000, which is beyond int range.
				availableStorage = (long) stat.getAvailableBlocks() * stat.getBlockSize();
			} catch (final Exception e) {
				Log.e(FileUtils.class.getSimpleName(), "failed obtaining free storage", e);
				// Something went wrong, just say storage is available
				availableStorage = Long.MAX_VALUE;
			}
		}

		return availableStorage;
	}
}
