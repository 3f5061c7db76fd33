/*
 * Decides once per process whether the device is low on memory, by reading total RAM from
 * /proc/meminfo and caching the answer in a static field.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.zennotix.android.common.utils.Log;

/**
 * Util for device-specific functionality
 */
public class DeviceUtil {

    private static final int LOW_MEMORY_THRESHOLD = 350;
    private static final int KB_IN_MB = 1024;
    private static Boolean isLowMemoryDevice;

    public static boolean isLowMemoryDevice()
    {
        if (isLowMemoryDevice == null)
        {
            // Compares megabytes inclusively: 358400 kB gives exactly 350 MB, which counts as low
            // memory.
            isLowMemoryDevice = getTotalMemoryInMb() <= LOW_MEMORY_THRESHOLD;
        }
        return isLowMemoryDevice;
    }

    /**
     * Reads the total memory from /proc/meminfo.
     *
     * @return memory in mb
     */
    private static double getTotalMemoryInMb()
    {
        double totalMemory = 0;
        RandomAccessFile reader = null;
        try
        {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            final String load = reader.readLine();

            // Get the Number value from the string
            final Pattern p = Pattern.compile("(\\d+)");
            final Matcher m = p.matcher(load);
            String value = "";
            // Keeps the last run of digits on the first line, which for a "MemTotal:" line is the
            // total in kB.
            while (m.find())
            {
                value = m.group(1);
            }
            reader.close();
            totalMemory = Double.parseDouble(value);
        }
        catch (IOException ex)
        {
            // After an IOException the total stays 0, so the device is reported as low memory and
            // that answer is cached.
            Log.e("DeviceUtil", "Could not get total RAM: " + ex.getMessage());
        }
        finally
        {
            IOUtils.closeQuietly(reader);
        }

        return totalMemory / KB_IN_MB;
    }

}
