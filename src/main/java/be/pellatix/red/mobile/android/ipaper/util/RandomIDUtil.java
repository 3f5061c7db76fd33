package be.pellatix.red.mobile.android.ipaper.util;

import java.util.Date;
import java.util.Random;

/**
 * Utility class for generating a random ID.
 */
public class RandomIDUtil {
    /**
     * Generate a random ID of length 20 out of the following possible characters: "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
     * And appending the current time so that every ID generated with this method has a different one.
     *
     * @return A random ID.
     */
    public static String generateRandomID() {
        StringBuilder randomIDStringBuilder = new StringBuilder();

        Random r = new Random();
        String allChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        int nbCharacters = allChars.length();
        // Each of the 20 characters is drawn from the 62 listed.
        for (int i = 0; i < 20; i++) {
            randomIDStringBuilder.append(allChars.charAt(r.nextInt(nbCharacters)));
        }

        Date date = new Date();
        // The millisecond time follows, so the length is 20 plus its digit count.
        randomIDStringBuilder.append(date.getTime());

        return randomIDStringBuilder.toString();
    }

    private RandomIDUtil() {
        //Utility class can only be used statically
    }
}
