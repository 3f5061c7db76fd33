/*
 * Runs the sign-in, registration or sign-out web page inside a WebView and returns RESULT_OK or
 * RESULT_CANCELED to the activity that started it. onCreate decides between login and logout,
 * clears stored tokens and cookies when logging out, loads the page with extra HTTP headers, and
 * starts a background task that polls the cookie store for the token cookie. The activity closes
 * with success once two things have both happened: the background task has stored the tokens
 * (cookiesLoaded), and the page has redirected to the app's own scheme (loginFlowDone). A redirect
 * carrying logout=true closes it at once.
 */
package be.pellatix.red.mobile.android.ipaper.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import be.pellatix.red.mobile.android.BuildConfig;
import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.BackendSettings;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.ui.comp.BaseActivity;
import be.pellatix.red.mobile.android.ipaper.ui.comp.NoOptionsMenuHandlerImpl;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;
import be.pellatix.red.mobile.android.ipaper.util.ThreadUtil;
import be.pellatix.red.mobile.android.ipaper.util.WebViewUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity in which the user can log in or register.
 */
public class AuthenticationActivity extends BaseActivity {
	/**
	 * Intent extra keys read back in onCreate and getUrl.
	 */
	private static final String EXTRA_URL = "extraUrl";
	private static final String EXTRA_FORCE_LOGIN = "forceLogin";

	public static final int REQUEST_CODE = 129;

	/**
	 * URLs starting with this prefix are the page's callbacks to the app; the WebView never loads
	 * them.
	 */
	private static final String SSO_SCHEME = "net.pellatix.ipaper";
	private static final String GIGYA_PATH = "eu1.gigya.com";

	/**
	 * These headers are sent only with the first loadUrl call, not with later navigations inside
	 * the page.
	 */
	private static final String HEADER_AUTHORIZATION = "Authorization";
	private static final String HEADER_OS = "x-pellatix-os";
	private static final String HEADER_OS_VERSION = "x-pellatix-os-version";
	private static final String HEADER_APP_VERSION = "x-pellatix-app-version";

	/**
	 * Set by the polling task on its background thread, while loginFlowDone is set on the UI
	 * thread; each side checks the other's flag, so whichever finishes second calls
	 * closeWithSuccess.
	 */
	private boolean cookiesLoaded;
	private boolean loginFlowDone;

	private AsyncTask checkForCookiesTask;

	/**
	 * Start a new window for login, registration or logout.
	 *
	 * @param activity    The parent activity.
	 * @param url         The required final url, or null for the default SSO url.
	 * @param forceLogin  True to show the login page even when a token is present.
	 * @param requestCode The request code for the activity result.
	 * @param bundle      Extra fields to pass, or null.
	 */
	public static void start(final Activity activity, final String url,
			final boolean forceLogin, final int requestCode, final Bundle bundle) {
		Intent intent = new Intent(activity,
				AuthenticationActivity.class);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		intent.putExtra(AuthenticationActivity.EXTRA_URL, url);
		intent.putExtra(AuthenticationActivity.EXTRA_FORCE_LOGIN, forceLogin);

		activity.startActivityForResult(intent, requestCode);
	}

	public AuthenticationActivity() {
		super(new NoOptionsMenuHandlerImpl());
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_activity);

		WebView webView = (WebView) findViewById(R.id.webView);

		// The debugging call exists only from API 19, and it is skipped for the apiProduction
		// target flavor.
		if (!"apiProduction".equals(BuildConfig.FLAVOR_target) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		webView.requestFocus(View.FOCUS_DOWN);

		// Requests focus on touch down or up when the view lacks it; returning false lets the
		// WebView still handle the touch itself.
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});

		webView.setWebViewClient(new SsoWebViewClient());
		WebViewUtil.configureWebViewSettings(webView, false);
		webView.getSettings().setDomStorageEnabled(true);

		// If we're already logged in and no login is forced, we show the logout page.
		boolean login = TextUtils.isEmpty(Preferences.ACCESS_TOKEN.getValueAsString(this))
				|| getIntent().getBooleanExtra(EXTRA_FORCE_LOGIN, false);

		// If we're logging out, remove all our cookies
		if (!login) {
			// Clearing the cookies here also stops the polling task from picking up a leftover
			// token cookie from the previous session.
			logout();
		}

		// Load the SSO page
		webView.loadUrl(getUrl(login), getHttpHeaders());

		// Polling starts only after the page load has been requested.
		this.checkForCookiesTask = new CheckForCookiesTask();
		this.checkForCookiesTask.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling ends the while loop in doInBackground, which checks isCancelled on each pass.
		checkForCookiesTask.cancel(true);

	}

	@Override
	public void onBackPressed() {
		// Returns the launching intent, with its extras, alongside the cancel code.
		setResult(RESULT_CANCELED, getIntent());

		super.onBackPressed();
	}

	private String getUrl(boolean login) {
		// A URL passed in by the caller takes precedence over both default SSO URLs, whatever the
		// login flag is.
		String url = getIntent().getStringExtra(EXTRA_URL);
		if (url == null) {
			if (login)
				url = BackendSettings.ssoLoginUrl(this);
			else
				url = BackendSettings.ssoLogoutUrl(this);
		}
		return url;
	}

	private void logout() {
		CookieManager.getInstance().removeAllCookie();
		Preferences.ACCESS_TOKEN.setValue(this, "");
		Preferences.REFRESH_TOKEN.setValue(this, "");
	}

	private Map<String, String> getHttpHeaders() {
		Map<String, String> httpHeaders = new HashMap<>();

		httpHeaders.put(HEADER_OS, "android");
		httpHeaders.put(HEADER_OS_VERSION, Build.VERSION.RELEASE);
		httpHeaders.put(HEADER_APP_VERSION, PaperApp.versionName);
		// Sends the stored access token, read at the moment the page is loaded.
		httpHeaders.put(HEADER_AUTHORIZATION, "Bearer " + Preferences.ACCESS_TOKEN.getValueAsString(this));

		return httpHeaders;
	}

	private void closeWithSuccess() {
		setResult(RESULT_OK, getIntent());
		finish();
	}

	/**
	 * Reads the cookie for the access-token URL every 500 ms until one appears or the task is
	 * cancelled.
	 */
	private class CheckForCookiesTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Void doInBackground(Object... params) {
			String url = BackendSettings.ssoAccessTokenUrl(AuthenticationActivity.this);
			CookieManager cookieManager = CookieManager.getInstance();

			while (!isCancelled()) {
				String cookie = cookieManager.getCookie(url);
				// Any non-null cookie string stops the polling, even one that yields no entries;
				// in that case cookiesLoaded stays false.
				if (cookie != null) {
					parseCookies(cookie);
					break;
				}
				ThreadUtil.sleepSilently(500);
			}

			return null;
		}

		private void parseCookies(String cookie) {

			// The cookie string holds entries separated by "; ", and they are turned into a
			// name-to-value map.
			Map<String, String> tokenMap = StringUtils.convertParameterStringToMap(cookie, "; ");

			if (tokenMap == null || tokenMap.isEmpty()) {
				return;
			}

			// If a key is absent, get returns null and that null is stored.
			Preferences.ACCESS_TOKEN.setValue(AuthenticationActivity.this, tokenMap.get("access-token"));
			Preferences.REFRESH_TOKEN.setValue(AuthenticationActivity.this, tokenMap.get("refresh-token"));

			cookiesLoaded = true;
			if (loginFlowDone) {
				// This runs on the task's background thread, not on the UI thread.
				closeWithSuccess();
			}
		}
	}

	private class SsoWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(SSO_SCHEME)) {
				// The close button's redirect finishes the activity at once, without waiting for
				// the cookies.
				boolean closeButtonTapped = url.contains("logout=true");

				if (closeButtonTapped) {
					closeWithSuccess();
				} else {
					loginFlowDone = true;
					if (cookiesLoaded) {
						closeWithSuccess();
					}
				}
				// Returning true keeps the WebView from loading the callback URL; returning false
				// lets every other URL load normally.
				return true;
			}

			return false;
		}

	}
}
