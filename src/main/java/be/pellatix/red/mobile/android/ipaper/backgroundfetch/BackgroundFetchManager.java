/*
 * Runs one background download of the newest paper as a chain of callbacks. getLatestPaper binds
 * the Facade service. Once it is connected, onFacadeCreated registers two local receivers that
 * take this manager as their handler, adds a download-complete listener and asks the Facade to
 * fetch the home XML. handleNewestHomePaper looks up kiosk entries for the paper id, keeps the
 * first entry's publication date and starts payment validation; handleDownloadValidated then
 * passes the URLs to the paper service, and downloadComplete removes the receivers, the listener
 * and the binding. The stored context, facade, receivers and publication date carry state between
 * these steps, so every callback relies on getLatestPaper having run first.
 */
package be.pellatix.red.mobile.android.ipaper.backgroundfetch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadOptionPreference;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.dto.KioskDetailDto;
import be.pellatix.red.mobile.android.ipaper.dto.PaperDto;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadCompleteListener;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadValidatedHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadValidatedReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.LocalReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.NewestHomePaperHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.NewestHomePaperReceiver;
import be.pellatix.red.mobile.android.ipaper.service.Facade;
import be.pellatix.red.mobile.android.ipaper.util.CollectionUtil;
import be.pellatix.red.mobile.android.ipaper.util.DateUtil;
import be.pellatix.red.mobile.android.ipaper.util.DownloadProgressUtil;
import be.pellatix.red.mobile.android.ipaper.util.FileLog;

import java.util.List;

import mobi.zennotix.android.common.utils.Log;

public class BackgroundFetchManager implements NewestHomePaperHandler, DownloadValidatedHandler, DownloadCompleteListener {

    /**
     * A single shared instance, created lazily by getInstance; its fields hold the state of the
     * current run.
     */
    private static BackgroundFetchManager backgroundFetchManager;
    private static final String TAG = BackgroundFetchManager.class.getSimpleName();

    private LocalReceiver[] receivers;
    private Context context;
    private Facade facade;
    /**
     * Set from the first kiosk entry in handleNewestHomePaper and converted to a date in
     * handleDownloadValidated; reset to 0 when the service disconnects.
     */
    private long firstPubDateInMs;

    public static BackgroundFetchManager getInstance() {
        if (backgroundFetchManager == null) {
            backgroundFetchManager = new BackgroundFetchManager();
        }
        return backgroundFetchManager;
    }

    public void getLatestPaper(Context context) {
        Log.d(TAG, "get latest paper");
        FileLog.appendLog(context.getApplicationContext(), "background fetch manager: get latest paper start");
        // Keeps the application context, which later steps use for logging, for the receivers and
        // for unbinding.
        this.context = context.getApplicationContext();

        if (this.context != null) {
            Log.d(TAG, "bind facade");
            FileLog.appendLog(context.getApplicationContext(), "background fetch manager: get latest paper, bind facade");
            context.bindService(new Intent(context, Facade.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void onFacadeCreated() {
        Log.d(TAG, "facade created");
        FileLog.appendLog(context.getApplicationContext(), "background fetch manager: get latest paper, facade created");
        // The receivers are built with this manager as their handler and kept in a field so that
        // downloadComplete can unregister the same instances.
        this.receivers = new LocalReceiver[]{
                new NewestHomePaperReceiver(this),
                new DownloadValidatedReceiver(this)
        };
        // start listening for server responses
        LocalReceiver.register(context, receivers);
        DownloadProgressUtil.registerCompleteListener(this);

        // start getting info from server
        Log.d(TAG, "start home download");
        FileLog.appendLog(context.getApplicationContext(), "background fetch manager: get latest paper, start home download");
        // Nothing else starts here; the chain continues only when one of the handler callbacks
        // below is invoked.
        Facade.startDownloadHomeXmlIntent(context, false);
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            facade = ((Facade.LocalBinder) service).getService();

            // get latest paper Id
            onFacadeCreated();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears all of this run's state, so nothing from it carries into the next
            // getLatestPaper call.
            context = null;
            facade = null;
            receivers = null;
            firstPubDateInMs = 0L;
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        }
    };

    @Override
    public void handleNewestHomePaper(long paperId) {
        // The flag is raised only once a paper id arrives, not when the service is bound.
        PaperApp.backgroundFetchStarted = true;
        Log.d(TAG, "got latest paper id");
        FileLog.appendLog(context.getApplicationContext(), "background fetch manager: we have latest paper Id");
        List<KioskDetailDto> entries = PaperApp.paperService.getKioskDetailDtos(paperId);
        // Only the first entry is used. With no entries for a known paper, no payment validation
        // is started and the run ends; an unknown id can still be followed by the newest one.
        if (CollectionUtil.isNotEmpty(entries)) {
            // Only entries.get(0) is used: its publication date is kept for the download step, and
            // its first page id goes to startValidatePaymentTask.
            firstPubDateInMs = entries.get(0).getPubDateInMs();
            long firstPageId = entries.get(0).getFirstPageId();

            FileLog.appendLog(context.getApplicationContext(), "background fetch manager: start validate payment");
            Log.d(TAG, "validate payment");
            facade.startValidatePaymentTask(paperId, firstPageId, false);
        } else if (paperId != Constants.UNKNOWN_LONG) {
            downloadComplete(null, null);
        }
    }

    @Override
    public void handleDownloadValidated(PaperDto paperDto, String paperUrl, String postPaymentUrl, boolean clickOnIcon) {
        Log.d(TAG, "payment validated");
        FileLog.appendLog(context.getApplicationContext(), "background fetch manager: payment validated");
        // An empty paper URL means nothing is downloaded, and the run ends.
        if (!TextUtils.isEmpty(paperUrl)) {
            FileLog.appendLog(context.getApplicationContext(), "background fetch manager: start downloading!");
            // Downloads in full only when the stored default option equals DOWNLOAD_OPTION_FULL;
            // any other or missing value passes false.
            boolean downloadFull = DownloadOptionPreference.DOWNLOAD_OPTION_FULL.equals(Preferences.DEFAULT_DOWNLOAD_OPTION.getValueAsString(context));
            // Uses the publication date saved in handleNewestHomePaper, converted from
            // milliseconds here.
            PaperApp.paperService.handleDownloadValidated(context, paperUrl, postPaymentUrl, paperDto, DateUtil.unixDateToDate(firstPubDateInMs), downloadFull);
        } else {
            downloadComplete(null, null);
        }
    }

    @Override
    public void downloadComplete(String pubName, String pubDate) {
        // stop the receiver
        Log.d(TAG, "stop background fetch");
        FileLog.appendLog(context.getApplicationContext(), "background fetch manager: stop background fetch");
        PaperApp.backgroundFetchStarted = false;
        // Unregisters the same array and listener registered in onFacadeCreated, then unbinds the
        // connection bound in getLatestPaper.
        LocalReceiver.unregister(context, receivers);
        DownloadProgressUtil.unregisterCompleteListener(this);
        // Unbinding comes last. Because the service was bound with BIND_AUTO_CREATE, it can stop
        // once no other client holds it.
        context.unbindService(mConnection);
    }
}
