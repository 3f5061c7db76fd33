/*
 * Moves a stored subscription login over to token-based access. migrateCapsUser reads the stored
 * email and password, writes them with the publication id into an XML document, and runs a
 * background task while the caller waits for it to finish. The task posts the XML and reads access
 * and refresh tokens from the response cookies into preferences. It retries once when the two
 * tokens are not both present. It clears the stored login once tokens are in place or the tries
 * are used up.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.BackendSettings;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import mobi.zennotix.android.common.utils.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlSerializer;

/**
 * Helper methods for migrating a CAPS user to iPaper.
 */
public final class MigrationUtil {
    /**
     * Total number of POST attempts, counting the first one, not the number of retries.
     */
    public static final int MAX_TRIES = 2;

    /**
     * User migration does an HTTP post, so we do this on a background thread.
     */
    private static class DownloadAndSaveTokensTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final String xml;
        private final String url;

        private DownloadAndSaveTokensTask(Context context, String xml, String url) {
            this.context = context;
            this.xml = xml;
            this.url = url;
        }

        /**
         * Posts the user's credentials and publication Id to the iPaper backend and retrieves an access token and a refresh token.
         */
        @Override
        protected Void doInBackground(Void... ignore) {
            // Attempt numbering starts at 1; the recursion stops once it reaches MAX_TRIES.
            final int tryNumber = 1;
            downloadAndSaveTokens(context, xml, url, tryNumber);
            return null;
        }

        /**
         * Posts the user's credentials and publication Id to the iPaper backend and retrieves an access token and a refresh token.
         * Calls itself recursively, up to MAX_TRIES attempts in total, while the tokens could not be retrieved.
         * An exception stops the attempts.
         *
         * @param tryNumber the current attempt, starting at 1
         */
        private void downloadAndSaveTokens(Context context, String xml, String url, int tryNumber) {
            try {
                // A new client per attempt means the cookie store only holds cookies from this
                // attempt's response.
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                StringEntity httpStringEntity = new StringEntity(xml);
                httpStringEntity.setContentType("application/xml");
                httpPost.setEntity(httpStringEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);

                // Only a 201 answer is searched for tokens; any other status counts as a failed
                // attempt.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                    List<Cookie> cookies = httpClient.getCookieStore().getCookies();
                    for (Cookie cookie : cookies) {
                        if (cookie.getName().equals("access-token")) {
                            Preferences.ACCESS_TOKEN.setValue(context, cookie.getValue());
                        } else if (cookie.getName().equals("refresh-token")) {
                            Preferences.REFRESH_TOKEN.setValue(context, cookie.getValue());
                        }
                    }

                    // Both values are read back from preferences, so a token stored earlier counts
                    // even when this response lacked that cookie.
                    boolean hasAccessToken = StringUtils.isNotEmpty(Preferences.ACCESS_TOKEN.getValueAsString(context));
                    boolean hasRefreshToken = StringUtils.isNotEmpty(Preferences.REFRESH_TOKEN.getValueAsString(context));
                    if (hasAccessToken && hasRefreshToken) {
                        removeCapsUser(context);
                        return;
                    }
                }

                // Example with MAX_TRIES 2: attempt 1 fails and calls attempt 2; if that also
                // fails, the stored login is cleared anyway.
                if (tryNumber < MAX_TRIES) {
                    downloadAndSaveTokens(context, xml, url, tryNumber + 1);
                } else {
                    removeCapsUser(context);
                }
            } catch (Throwable e) {
                Log.e("MigrationUtil", "Error migrating user (attempt " + tryNumber + '/' + MAX_TRIES + "): " + e);
            }
        }

        /**
         * Remove the subscription user data.
         */
        private static void removeCapsUser(Context context) {
            // Both values are set to null, removing the stored login.
            Preferences.SUBSCRIPTION_USER.setValue(context, null);
            Preferences.SUBSCRIPTION_PASSWORD.setValue(context, null);
        }
    }

    public static void migrateCapsUser(Context context) {
        String user = Preferences.SUBSCRIPTION_USER.getValueAsString(context);
        String password = Preferences.SUBSCRIPTION_PASSWORD.getValueAsString(context);
        String publicationId = context.getString(R.string.pub_id);

        try {
            String xml = createMigrationXml(user, password, publicationId);
            String url = BackendSettings.migrateCapsUserUrl(context);
            // get() blocks the calling thread until doInBackground returns, so migration has
            // completed or given up by the time this method returns.
            new DownloadAndSaveTokensTask(context, xml, url).execute().get();
        } catch (Throwable e) {
            // Failures to build the XML or URL, or to run the task, are logged and not rethrown.
            Log.e("MigrationUtil", "Error migrating user: " + e);
        }
    }

    /* Example XML:
    <authentication>
        <email>...</email>
        <password>...</password>
        <publicationId>...</publicationId>
    </authentication>
     */
    protected static String createMigrationXml(String user, String password, String publicationId) throws IOException {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            xmlSerializer.setOutput(writer);
            // Writes an XML declaration with UTF-8 encoding and standalone set.
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", "authentication");

            xmlSerializer.startTag("", "email");
            xmlSerializer.text(user);
            xmlSerializer.endTag("", "email");

            xmlSerializer.startTag("", "password");
            xmlSerializer.text(password);
            xmlSerializer.endTag("", "password");

            xmlSerializer.startTag("", "publicationId");
            xmlSerializer.text(publicationId);
            xmlSerializer.endTag("", "publicationId");

            xmlSerializer.endTag("", "authentication");
            xmlSerializer.endDocument();

            // The text is taken before the finally block closes the writer.
            return writer.toString();
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Private constructor to ensure that this utility class cannot be instantiated.
     */
    private MigrationUtil() {
    }
}
