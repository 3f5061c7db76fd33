/*
 * Holds label-key constants and a timestamp-labelling helper; init and track have empty bodies, so
 * calling them has no effect, and getInstance returns a new object on each call rather than a
 * shared one.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

import mobi.zennotix.android.common.utils.Log;

public class ComScoreUtil {

    private static final String URL = "URL";
    private static final String TITLE = "Title";
    private static final String AGENT = "Agent";
    private static final String REFERRER = "Referrer";
    private static final String TIMESTAMP = "timestamp";
    private static final String IP = "IP";
    private static final String ID = "ID";
    private static final String IDFA = "nb_idfa";
    private static final String NB_02 = "nb_02";
    private static final String NB_01 = "nb_01";
    private static final String NB_12 = "nb_12";
    private static final String NB_11 = "nb_11";
    private static final String NB_24 = "nb_24";
    private static final String NB_25 = "nb_25";
    private static final String NB_27 = "nb_27";
    private static final String NB_28 = "nb_28";
    private static final String NB_29 = "nb_29";
    private static final String NB_30 = "nb_30";

    public static ComScoreUtil getInstance() {
        return new ComScoreUtil();
    }

    public static void init(Application paperApp) {
    }

    public static void track(String pageView, String edition) {
    }

    /**
     * Builds a new map whose only entry is the current time in milliseconds since the epoch, as a
     * decimal string under the "timestamp" key.
     */
    private static HashMap<String, String> getLabels() {
        HashMap<String, String> labels = new HashMap<>();

        Long timestamp = System.currentTimeMillis();
        labels.put(TIMESTAMP, Long.toString(timestamp));

        return labels;
    }

    /**
     * Writes each label as one "key, tab, colon, tab, value" line into a single debug log message
     * tagged "CIM tracking"; lines follow HashMap iteration order, which is not predictable.
     */
    private static void logLabels(HashMap<String, String> labels) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            sb.append(entry.getKey()).append("\t:\t").append(entry.getValue()).append("\n");
        }

        Log.d("CIM tracking", sb.toString());
    }
}
