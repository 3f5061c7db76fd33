/*
 * Works out where the user is sent to buy or open a paper and reacts to the backend's refusals.
 * The backend is posted to in one of two ways: with the access token to the payment v3 URL, or
 * with a voucher code to the voucher URL. The response body becomes the URL of a RedirectDto,
 * which validatePayment broadcasts through DownloadValidatedReceiver. When the backend answers
 * with an HTTP error, the status, body and headers are turned into a DmzError. That error is then
 * mapped to a dialog, the authentication screen or an access-token refresh. State is shared only
 * through PaperApp static fields: the current activity, backgroundFetchStarted and
 * lastUsedInvalidVoucherCode.
 */
package be.pellatix.red.mobile.android.ipaper.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.BackendSettings;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.dto.DmzError;
import be.pellatix.red.mobile.android.ipaper.dto.PaperDto;
import be.pellatix.red.mobile.android.ipaper.dto.RedirectDto;
import be.pellatix.red.mobile.android.ipaper.exceptions.HttpStatusCodeException;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadValidatedReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.InputValidationReceiver;
import be.pellatix.red.mobile.android.ipaper.ui.AuthenticationActivity;
import be.pellatix.red.mobile.android.ipaper.util.DialogUtil;
import be.pellatix.red.mobile.android.ipaper.util.DmzUtil;
import be.pellatix.red.mobile.android.ipaper.util.HttpClientUtil;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import mobi.zennotix.android.common.utils.Log;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class PaymentService {

    private static PaymentService instance;

    /**
     * Lazily creates one shared instance under the class lock. The context of later calls is
     * ignored, because the voucher URL is fixed when the first instance is built.
     */
    public static synchronized PaymentService getInstance(Context context) {
        if (instance == null) {
            instance = new PaymentService(context);
        }
        return instance;
    }

    /**
     * Holds the resource dmz_ws_url, then "/buy/voucher/", then the resource pub_id, then "/". The
     * paper's DMZ id and zone code are appended to it per request in buildRedirectUrl.
     */
    private final String buyPaperUrlByVoucher;
    private static final String ERROR_CODE_INSUFFICIENT_SCOPE = "insufficient-scope";
    /**
     * Splits a header value such as "access-token=abc" into "access-token" and "abc";
     * getAccessToken returns the second part.
     */
    private static final Pattern PATTERN_ACCESS_TOKEN = Pattern.compile("=");

    /**
     * Constructor
     *
     * @param context - Application context
     */
    public PaymentService(Context context) {
        String dmzWsUrl = context.getString(R.string.dmz_ws_url);
        buyPaperUrlByVoucher = dmzWsUrl + "/buy/voucher/"
                + context.getString(R.string.pub_id) + "/";
    }

    public void validatePayment(Context context, PaperDto paper, boolean clickOnIcon,
                                String voucherCode, String email, boolean deeplink
    ) throws IOException, XmlPullParserException {

        // redirectDto may be null when an error was handled by a dialog or a token refresh; it is
        // broadcast either way.
        RedirectDto redirectDto = getPaperRedirectDto(context, paper, voucherCode, email, deeplink);
        DownloadValidatedReceiver.broadcast(context, paper, redirectDto, clickOnIcon);
    }

    private RedirectDto getPaperRedirectDto(Context context, PaperDto paper, String voucherCode, String email, boolean deeplink)
            throws IOException, XmlPullParserException {
        // The deeplink variant tries the token-based URL before the voucher and swallows its
        // errors. The other variant uses only one of the two and reports errors through
        // handleBuyPaperError.
        return deeplink ? getPaperRedirectDtoByDeeplink(context, paper, voucherCode, email) : getPaperRedirectDto(context, paper, voucherCode, email);
    }

    /**
     * Get redirect dTO
     *
     * @param context  - Application context
     * @param paperDto - Paper to get
     * @param voucherCode  - Voucher Code
     * @param email  - Email address
     * @return RedirectDto
     * @throws IOException            - An IOException occured
     * @throws XmlPullParserException - An XmlPullParserException occured
     */
    public RedirectDto getPaperRedirectDtoByDeeplink(Context context, PaperDto paperDto, String voucherCode, String email)
            throws IOException, XmlPullParserException {
        try {
            // Any exception from the token-based request, HTTP errors included, ends as null here,
            // so a refusal on this path shows nothing and the flow moves on to the voucher code.
            RedirectDto redirectDto = getRedirectDtoFailSilently(context, paperDto, email);
            if (redirectDto != null) {
                return redirectDto;
            }

            // Only reached when the token-based request gave nothing. A HttpStatusCodeException
            // from the voucher request lands in the catch below.
            if (!TextUtils.isEmpty(voucherCode)) {
                //A voucher code was entered. Validate the voucher code on the server.
                redirectDto = new RedirectDto(buildVoucherRedirectUrl(context, paperDto, voucherCode, email));
                return redirectDto;
            }
            // Without a redirect and without a voucher, the payment or subscription dialog opens
            // with no error text, and the method returns null.
            DialogUtil.showPaymentOrSubscriptionDialog(getPaymentOrSubscriptionArgs(paperDto, email, false, null));
        } catch (HttpStatusCodeException e) {
            // handleDmzError shows its own dialog for a 400 with code IE, IP, IR or UP and then
            // returns null. Only otherwise does handleBuyPaperError run; it parses the same
            // response again, with the flag true that marks the deeplink path.
            DmzError dmzError = handleDmzError(e.getStatusCode(), e.getResponseBody(), e.getHeaders());
            if (dmzError != null) {
                handleBuyPaperError(e.getStatusCode(), e.getResponseBody(), e.getHeaders(), paperDto, voucherCode, email, true, context);
            }
        }
        return null;
    }

    /**
     * Catches every Exception, so an IOException or a parse error becomes a null result just like
     * an HTTP refusal.
     */
    private RedirectDto getRedirectDtoFailSilently(Context context, PaperDto paperDto, String email) {
        RedirectDto dto = null;
        try {
            dto = getRedirectDto(context, paperDto, email);
        } catch (Exception exc) {
        }
        return dto;
    }

    private RedirectDto getRedirectDto(Context context, PaperDto paperDto, String email) throws IOException, XmlPullParserException, HttpStatusCodeException {
        // Posts no form arguments but includes the access token. The response string itself is
        // used as the redirect URL.
        return new RedirectDto(buildRedirectUrl(context, paperDto, BackendSettings.basePaymentV3Url(context), null, true, email));
    }

    /**
     * Used instead of the payment arguments whenever an email address is known.
     */
    private Bundle getSubscriptionArgs(PaperDto paperDto, String email) {
        Bundle paymentArgs = new Bundle();
        paymentArgs.putLong("ARG_PAPER_ID", paperDto.getPaperId());
        paymentArgs.putLong("ARG_BOOK_ID", paperDto.getFirstPageId());
        paymentArgs.putString("ARG_EMAIL", email);
        return paymentArgs;
    }

    /**
     * Get redirect DTO
     *
     * @param context  - Application context
     * @param paperDto - Paper to get
     * @param voucherCode  - Voucher code
     * @param email  - Email address
     * @return RedirectDto
     * @throws IOException            - An IOException occured
     * @throws XmlPullParserException - An XmlPullParserException occured
     */
    public RedirectDto getPaperRedirectDto(Context context, PaperDto paperDto, String voucherCode, String email)
            throws IOException, XmlPullParserException {
        RedirectDto dto = null;
        try {
            // An empty or null voucher code means the paper is bought with the access token;
            // otherwise the voucher is validated on the server.
            if (TextUtils.isEmpty(voucherCode)) {
                dto = getRedirectDto(context, paperDto, email);
            } else {
                //A voucher code was entered. Validate the voucher code on the server.
                dto = new RedirectDto(buildVoucherRedirectUrl(context, paperDto, voucherCode, email));
            }
        } catch (HttpStatusCodeException e) {
            // Only HTTP status errors are handled here, with the flag false for the non-deeplink
            // path. IOException and XmlPullParserException propagate to the caller, and dto stays
            // null after a handled error.
            handleBuyPaperError(e.getStatusCode(), e.getResponseBody(), e.getHeaders(), paperDto, voucherCode, email, false, context);
        }
        return dto;
    }

    private String buildVoucherRedirectUrl(Context context, PaperDto paperDto, String voucherCode, String email) throws IOException, HttpStatusCodeException {
        // The voucher code is sent as the single form field "voucherCode", without the access
        // token.
        List<NameValuePair> postArgs = new ArrayList<>(1);
        postArgs.add(new BasicNameValuePair("voucherCode", voucherCode));

        String url = buildRedirectUrl(context, paperDto, buyPaperUrlByVoucher, postArgs, false, email);
        // Reached only when the post returned without throwing, so an invalid code remembered by
        // handleBuyPaperError is cleared only after a successful validation.
        PaperApp.lastUsedInvalidVoucherCode = null; //voucher was validated, so reset it.
        return url;
    }

    private String buildRedirectUrl(Context context, PaperDto paperDto, String basePaymentV3Url, List<NameValuePair> postArgs,
                                    boolean includeAccessToken, String email) throws IOException, HttpStatusCodeException {
        // Example: with the voucher base ".../buy/voucher/P/", DMZ paper id 42 and zone code "AB",
        // the request goes to ".../buy/voucher/P/42/AB" followed by the query parameters from
        // DmzUtil.getParams.
        return HttpClientUtil.postForString(
                basePaymentV3Url + paperDto.getDmzPaperId() + "/" + paperDto.getZoneCode() +
                        DmzUtil.getParams(context, email), postArgs, includeAccessToken, context);
    }

    /**
     * Handlers are tried in order, and the first that acts ends the method. First come the 401
     * payment and token codes, then the two voucher email codes. Next, other VS codes go to dialog
     * 22, but only on the non-deeplink path, and insufficient-scope opens authentication.
     * Everything else falls back to payment dialog 11. A null DmzError means nothing was parsed or
     * a bad request was already shown, so nothing happens.
     */
    private void handleBuyPaperError(int statusCode, String responseString, Header[] headers, PaperDto paperDto, String voucherCode, String email, boolean requestPaymentOrSubscriptionWhenNoDmzErrorFound, Context context)
            throws IOException, XmlPullParserException {
        DmzError dmzError = handleDmzError(statusCode, responseString, headers);
        if (dmzError != null) {
            // The code is stored before the handlers run, so it stays set whichever handler then
            // takes over.
            if (!TextUtils.isEmpty(voucherCode)) {
                //Remember the invalid voucher code, so it can be prefilled in the payment dialog
                PaperApp.lastUsedInvalidVoucherCode = voucherCode;
            }
            if (handlePaymentException(statusCode, dmzError, paperDto, context)) {
                return;
            }

            if (handleVoucherEmailException(dmzError, paperDto, email)) {
                return;
            }

            Bundle args = getPaymentOrSubscriptionArgs(paperDto, email, requestPaymentOrSubscriptionWhenNoDmzErrorFound, dmzError);

            final String errorCode = dmzError.getErrorCode();
            if (errorCode != null) {
                // On the deeplink path the flag is true, so VS codes other than the two email
                // codes skip this branch and reach dialog 11 instead.
                if (!requestPaymentOrSubscriptionWhenNoDmzErrorFound && errorCode.startsWith("VS")) {
                    args.putLong("ARG_PAPER_ID", paperDto.getPaperId());
                    args.putLong("ARG_BOOK_ID", paperDto.getFirstPageId());
                    DialogUtil.showDialog(PaperApp.activity, 22, args);
                    return;
                } else if (ERROR_CODE_INSUFFICIENT_SCOPE.equals(errorCode)) {
                    // The error's URL is used both as the start URL of the authentication screen
                    // and as ARG_SSO_URL in its arguments; 129 is passed as the request value.
                    AuthenticationActivity.start(PaperApp.activity, dmzError.getUrl(), false, 129, getPaymentArgs(paperDto, dmzError.getUrl()));
                    return;
                }
            }

            //Fall-back to the default payment dialog
            DialogUtil.showDialog(PaperApp.activity, 11, args);
        }
    }

    /**
     * A non-null error adds its description. The flag is always stored. An empty email selects the
     * payment arguments, with the error's URL (or null) as SSO URL; otherwise the subscription
     * arguments carrying the email are added.
     */
    private Bundle getPaymentOrSubscriptionArgs(PaperDto paperDto, String email, boolean requestPaymentOrSubscriptionWhenNoDmzErrorFound, DmzError dmzError) {
        Bundle args = new Bundle();

        if (dmzError != null) {
            args.putString("ARG_DMZ_ERROR", dmzError.getDescription());
        }
        args.putBoolean("ARG_SHOW_PAYMENT_DIALOG_AFTER_DMZ_ERROR", requestPaymentOrSubscriptionWhenNoDmzErrorFound);

        if (TextUtils.isEmpty(email)) {
            args.putAll(getPaymentArgs(paperDto, dmzError == null ? null : dmzError.getUrl()));
        } else {
            args.putAll(getSubscriptionArgs(paperDto, email));
        }

        return args;
    }

    /**
     * Returns true only for the codes VS-EMAIL_REQUIRED and VS-INVALID_EMAIL. Only the
     * invalid-email dialog receives the email back, so it can be shown again.
     */
    private boolean handleVoucherEmailException(DmzError dmzError, PaperDto paperDto, Serializable email) {
        boolean handled = true;

        Bundle args = new Bundle();
        args.putLong("ARG_PAPER_ID", paperDto.getPaperId());
        args.putLong("ARG_BOOK_ID", paperDto.getFirstPageId());

        if (TextUtils.equals(dmzError.getErrorCode(), "VS-EMAIL_REQUIRED")) {
            DialogUtil.showDialog(PaperApp.activity, 23, args);
        } else if (TextUtils.equals(dmzError.getErrorCode(), "VS-INVALID_EMAIL")) {
            args.putSerializable("ARG_EMAIL", email);
            DialogUtil.showDialog(PaperApp.activity, 24, args);
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Only a 401 is considered. For the known codes the dialog is skipped when there is no
     * activity or a background fetch is running. The code still counts as handled, so
     * handleBuyPaperError shows no fallback dialog either.
     */
    private boolean handlePaymentException(int statusCode, DmzError dmzError, PaperDto paperDto, Context context) {
        boolean handled = true;

        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            String errorCode = dmzError.getErrorCode();
            if (TextUtils.equals(errorCode, "PAY001")) {
                if (PaperApp.activity != null && !PaperApp.backgroundFetchStarted) {
                    DialogUtil.showDialog(PaperApp.activity, 6);
                }
            } else if (TextUtils.equals(errorCode, "PAY002")) {
                if (PaperApp.activity != null && !PaperApp.backgroundFetchStarted) {
                    DialogUtil.showDialog(PaperApp.activity, 5);
                }
            } else if (TextUtils.equals(errorCode, "PAY003")) {
                if (PaperApp.activity != null && !PaperApp.backgroundFetchStarted) {
                    DialogUtil.showDialog(PaperApp.activity, 9);
                }
            } else if (TextUtils.equals(errorCode, "PAY004")) {
                if (PaperApp.activity != null && !PaperApp.backgroundFetchStarted) {
                    // only show this message when not running in the background
                    DialogUtil.showDialog(PaperApp.activity, 12, getPaymentArgs(paperDto, dmzError.getUrl()));
                }
            } else if (TextUtils.equals(errorCode, "PAY005")) {
                if (PaperApp.activity != null && !PaperApp.backgroundFetchStarted) {
                    DialogUtil.showDialog(PaperApp.activity, 20, getPaymentArgs(paperDto, dmzError.getUrl()));
                }
            } else if (TextUtils.equals(errorCode, "no-token") || TextUtils.equals(errorCode, "invalid-token")) {
                if (PaperApp.activity != null && !PaperApp.backgroundFetchStarted) {
                    DialogUtil.showDialog(PaperApp.activity, 12, getPaymentArgs(paperDto, dmzError.getUrl()));
                }
            } else if (TextUtils.equals(errorCode, "expired-token")) {
                // This call runs synchronously on the calling thread before the method returns
                // true.
                refreshTokenAndRetry(paperDto, context);
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }

        return handled;
    }

    /*
     * Refresh the token and retry the payment
     */
    private void refreshTokenAndRetry(PaperDto paperDto, Context context) {
        try {
            // The refresh URL is requested with the current access token, and only the response
            // headers are read; the new token is expected in one of them.
            Header[] refreshTokenHeaders = HttpClientUtil.getResponseHeadersForString(BackendSettings.refreshTokenUrl(context), true, context);
            String refreshedToken = getAccessToken(refreshTokenHeaders);
            // A missing token and a failed request both end in a broadcast with valid set to
            // false. Only a token that was found is stored in the preferences and leads to valid
            // true.
            if (refreshedToken == null) {
                // refresh failed
                sendValidationDoneBroadcast(paperDto, context, false);
            }
            else {
                Preferences.ACCESS_TOKEN.setValue(context, refreshedToken);
                sendValidationDoneBroadcast(paperDto, context, true);
            }
        } catch (IOException | HttpStatusCodeException exception) {
            Log.e("PaymentService", "Error refreshing token: " + exception);
            // refresh failed
            sendValidationDoneBroadcast(paperDto, context, false);
        }
    }

    private String getAccessToken(Header[] headers) {
        if (headers != null) {
            // Headers are scanned in order. The first one whose value starts with "access-token"
            // and contains text after '=' wins. A value like "access-token" with no '=' splits
            // into one part and is skipped.
            for (Header header : headers) {
                String headerValue = header.getValue();
                if (header.getValue().startsWith("access-token")) {
                    String[] splitValue = PATTERN_ACCESS_TOKEN.split(headerValue);
                    if (splitValue.length > 1) {
                        return splitValue[1];
                    }
                }
            }
        }
        return null;
    }

    private void sendValidationDoneBroadcast(PaperDto paperDto, Context context, boolean valid) {
        // Identifies the paper by its paper id and first page id, so the receiver can match the
        // validation result to the paper.
        Intent intent = InputValidationReceiver.createIntent(paperDto.getPaperId(), paperDto.getFirstPageId(), valid, false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Gathers everything a payment dialog needs to offer in-app purchase or the web payment. This
     * includes the DMZ id and zone code from which buildRedirectUrl builds its URLs, and
     * redirectUrl, which may be null, as the SSO URL.
     */
    private Bundle getPaymentArgs(PaperDto paperDto, String redirectUrl) {
        Bundle paymentArgs = new Bundle();
        paymentArgs.putBoolean("ARG_IN_APP_PURCHASE_AVAILABLE", PaperApp.inAppPurchaseSupported);
        paymentArgs.putString("ARG_PRODUCT_ID", paperDto.getProductId());
        paymentArgs.putLong("ARG_PAPER_ID", paperDto.getPaperId());
        paymentArgs.putLong("ARG_BOOK_ID", paperDto.getFirstPageId());
        paymentArgs.putLong("ARG_DMZ_PAPER_ID", paperDto.getDmzPaperId());
        paymentArgs.putString("ARG_ZONE_CODE", paperDto.getZoneCode());
        paymentArgs.putString("ARG_SSO_URL", redirectUrl);
        return paymentArgs;
    }

    /**
     * Acts only on a 400 with a parsed error. Codes IE, IP, IR and UP map to dialogs 5, 6, 7 and 8
     * and return true; any other code or status returns false. Unlike handlePaymentException, no
     * activity or background check is made.
     */
    private static boolean handleBadRequest(int statusCode, DmzError dmzError) {
        boolean handled = true;

        if (dmzError != null && statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            final String errorCode = dmzError.getErrorCode();
            if (TextUtils.equals(errorCode, "IE")) {
                DialogUtil.showDialog(PaperApp.activity, 5);
            } else if (TextUtils.equals(errorCode, "IP")) {
                DialogUtil.showDialog(PaperApp.activity, 6);
            } else if (TextUtils.equals(errorCode, "IR")) {
                DialogUtil.showDialog(PaperApp.activity, 7);
            } else if (TextUtils.equals(errorCode, "UP")) {
                DialogUtil.showDialog(PaperApp.activity, 8);
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Handle the DMZ error
     *
     * @param statusCode      - Status code of request
     * @param postResult      - Post result
     * @param responseHeaders - Response headers
     * @return - DmzError
     * @throws IOException            - An IOException occured
     * @throws XmlPullParserException - An XmlPullParserException occured
     */
    private static DmzError handleDmzError(int statusCode, String postResult, Header[] responseHeaders)
            throws IOException, XmlPullParserException {

        DmzError dmzError = createDmzError(postResult, responseHeaders);

        // A handled bad request is turned into null, so callers treat null both as "no error
        // parsed" and as "already shown".
        if (handleBadRequest(statusCode, dmzError)) {
            dmzError = null;
        }

        return dmzError;
    }

    //Sometimes the error is parsed, other times it's not
    private static DmzError createDmzError(String postResult, Header[] responseHeaders) throws IOException, XmlPullParserException {
        DmzError dmzError;
        if (StringUtils.isNotEmpty(postResult)) {
            dmzError = new DmzError(postResult);
        } else if (responseHeaders != null && responseHeaders.length > 1) {
            final Map<String, String> responseHeaderMap = new HashMap<>();
            for (Header header : responseHeaders) {
                responseHeaderMap.put(header.getName(), header.getValue());
            }

            final String wwwAuthenticateHeader = responseHeaderMap.get("WWW-Authenticate");
            dmzError = null;
            if (StringUtils.isNotEmpty(wwwAuthenticateHeader)) {
                final Map<String, String> wwwAuthenticateHeaderValues = StringUtils.convertParameterStringToMap(wwwAuthenticateHeader, "\", ");
                dmzError = new DmzError(wwwAuthenticateHeaderValues.get("error").replace("\"", ""),
                        wwwAuthenticateHeaderValues.get("error_description").replace("\"", ""), responseHeaderMap.get("Location"));
            }
        } else {
            dmzError = null;
        }
        return dmzError;
    }
}
