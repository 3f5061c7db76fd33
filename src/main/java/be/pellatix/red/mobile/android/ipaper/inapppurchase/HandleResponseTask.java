/*
 * Sends a completed in-app purchase to the backend in the background and reports the outcome on
 * the UI thread. The constructor stores the purchase's signed JSON and signature as POST fields.
 * doInBackground builds the buy URL from the payload and posts them. onPostExecute then either
 * broadcasts the returned redirect or shows an error dialog. The statusCode field carries an HTTP
 * failure code from the background step to the result step.
 */
package be.pellatix.red.mobile.android.ipaper.inapppurchase;

import android.content.Context;
import android.os.AsyncTask;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.dto.RedirectDto;
import be.pellatix.red.mobile.android.ipaper.exceptions.HttpStatusCodeException;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadValidatedReceiver;
import be.pellatix.red.mobile.android.ipaper.util.DialogUtil;
import be.pellatix.red.mobile.android.ipaper.util.DmzUtil;
import be.pellatix.red.mobile.android.ipaper.util.HttpClientUtil;

import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.android.common.utils.Log;

import net.pellatix.android.iab.Purchase;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HandleResponseTask extends AsyncTask<Void, Void, RedirectDto>
{

    /**
     * Tag
     */
    private static final String TAG = "HandleResponseTask";
    /**
     * These are the POST args to be sent to the backend.
     */
    private final List<NameValuePair> postArgs = new ArrayList<NameValuePair>(2);
    /**
     * All data regarding the paper
     */
    private final DeveloperPayLoad payload;
    /**
     * Context
     */
    private final Context context;

    /**
     * Statuscode of the response
     */
    private Integer statusCode;

    /**
     * Constructor
     *
     * @param purchase The purchase.
     */
    public HandleResponseTask(Purchase purchase, final DeveloperPayLoad payload,
                              final Context context)
    {
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        this.payload = payload;
        this.context = context;

        postArgs.add(new BasicNameValuePair("signedData", signedData));
        postArgs.add(new BasicNameValuePair("signature", signature));
    }

    @Override
    protected RedirectDto doInBackground(Void... params)
    {
        try
        {
            // If any of these is missing, no request is made and null is returned, which leads to
            // the generic error dialog.
            if (payload != null && payload.getPaperId() != null
                    && payload.getDmzPaperId() != null && payload.getZoneCode() != null)
            {

                // buy_url is a format string filled with the DMZ paper id, the zone code and the
                // pub_id resource, in that order, and DmzUtil's extra parameters are appended
                // after it.
                String buyUrl = context.getResources().getString(R.string.buy_url,
                        payload.getDmzPaperId(), payload.getZoneCode(),
                        context.getResources().getString(R.string.pub_id));

                buyUrl += DmzUtil.getParams(context);

                return new RedirectDto(HttpClientUtil.postForString(buyUrl, postArgs, false, context));
            }
        } catch (HttpStatusCodeException e)
        {
            // Only the status code is kept, so onPostExecute can tell a 404 or 500 apart from
            // other failures.
            statusCode = e.getStatusCode();
        } catch (Exception e)
        {
            Log.e(TAG, "HandleResponse Exception", e);
        }

        //By default return nothing.
        return null;
    }

    /**
     * When not null, the redirect is broadcast through the DownloadValidatedReceiver
     */
    @Override
    protected void onPostExecute(RedirectDto redirectDtoXml)
    {
        super.onPostExecute(redirectDtoXml);

        if (redirectDtoXml != null)
        {
            // The paper id and first page id from the payload are sent along with the redirect.
            DownloadValidatedReceiver.broadcast(context, payload.getPaperId(), payload.getFirstPageId(),
                    redirectDtoXml, false);
        } else
        {
            // show a nice error dialog
            if (PaperApp.activity != null)
            {
                // The null check must come first, because comparing a null Integer with an int
                // unboxes it and throws. For example, a 500 shows dialog 17, while a 403, a
                // network error or a missing payload field shows dialog 16.
                if (statusCode != null && (statusCode == 404 || statusCode == 500))
                {
                    // show error dialog
                    DialogUtil.showDialog(PaperApp.activity, 17);
                } else
                {
                    DialogUtil.showDialog(PaperApp.activity, 16);
                }
            }

        }
    }

}
