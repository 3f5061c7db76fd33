/*
 * Fetches the Google Play services advertising ID on a background thread and hands it, with a
 * shortened MD5 hash of it, to an optional listener on the main thread. doInBackground returns
 * null when the lookup fails or the user has limited ad tracking. onPostExecute turns a null
 * result or an empty ID into onGetAdvertisingIdFailed, and does nothing when no listener was
 * given.
 */
package mobi.zennotix.pellatix.common.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.pellatix.common.models.AdvertisingIds;
import mobi.zennotix.pellatix.common.utils.HashUtils;

public class GetAdvertisingIdTask extends AsyncTask<Void, Void, AdvertisingIds>
{

    private static final String TAG = "GetAdvertisingIdTask";

    private final Context context;
    private final GetAdvertisingIdListener listener;

    public GetAdvertisingIdTask(final Context context, final GetAdvertisingIdListener listener)
    {
        super();

        // Stores the application context, so the task keeps no reference to the context it was
        // given, such as an Activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected AdvertisingIds doInBackground(final Void... params)
    {
        AdvertisingIds adIds = null;

        AdvertisingIdClient.Info adInfo = null;
        try
        {
            // This lookup blocks, which is why it runs in doInBackground; any failure is logged
            // and leaves adInfo null.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        }
        catch (final Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }

        try
        {
            // With limited ad tracking no IDs are built, so the listener later gets the failure
            // callback.
            if (adInfo != null && !adInfo.isLimitAdTrackingEnabled())
            {
                final String identifier = adInfo.getId();
                // Only the first 16 characters of the MD5 hash are kept as the hashed identifier.
                final String hashedIdentifier = HashUtils.toMd5Hash(adInfo.getId()).substring(0, 16);

                adIds = new AdvertisingIds(identifier, hashedIdentifier);
            }
        }
        catch (NullPointerException e)
        {
            // A NullPointerException while building the IDs is logged and leaves adIds null.
            Log.e(TAG, e.getMessage(), e);
        }
        return adIds;
    }

    @Override
    protected void onPostExecute(final AdvertisingIds advertisingIds)
    {
        super.onPostExecute(advertisingIds);

        if (listener != null)
        {
            // A null result and an empty ID are both reported as failure.
            if (advertisingIds != null && !TextUtils.isEmpty(advertisingIds.getAdvertisingId()))
            {
                listener.onGetAdvertisingId(advertisingIds.getAdvertisingId(), advertisingIds.getHashedAdvertisingId());
            }
            else
            {
                listener.onGetAdvertisingIdFailed();
            }
        }
    }

    public interface GetAdvertisingIdListener
    {

        void onGetAdvertisingId(final String advertisingId, final String hashedAdvertisingId);

        void onGetAdvertisingIdFailed();

    }

}
