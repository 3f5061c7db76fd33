package be.pellatix.red.mobile.android.ipaper.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.ui.comp.BaseActivity;
import be.pellatix.red.mobile.android.ipaper.util.WebViewUtil;

/**
 * In-App browser window, displaying the content of an URL. 
 * Represented as a full-screen activity in which the content fills the entire window.
 */
public final class InAppWebActivity extends BaseActivity {
	private static final String URL = "URL";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abo_web_activity);

		final WebView webView = (WebView) findViewById(R.id.web_view);
		webView.setWebViewClient(new InAppWebViewClient());
		WebViewUtil.configureWebViewSettings(webView, true);

		// Clears the cache, including disk files, so each opening fetches the page fresh.
		webView.clearCache(true);

		// The URL comes only from the intent extra set in start.
		webView.loadUrl(getIntent().getStringExtra(URL));

		final Button btn = (Button) findViewById(R.id.abo_close_btn);
		setString(btn, R.string.close);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				finish();
			}
		});
	}

	/**
	 * Start the activity.
	 * 
	 * @param context
	 *            The view context.
	 * @param url
	 *            The url to show.
	 */
	public static void start(final Context context, final String url) {
		context.startActivity(getIntent(context, url));
	}
	
	/**
	 * Static so start can build the intent without an instance.
	 */
	private static Intent getIntent(Context context, String url) {
		final Intent intent = new Intent(context, InAppWebActivity.class);
		intent.putExtra(URL, url);
		return intent;
	}

	/**
	 * WebViewClient that loads every link inside this web view.
	 */
	private class InAppWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Every link, whatever its host, opens inside this view. Returning true after loading
			// it here prevents a second load.
			view.loadUrl(url);
			return true;
		}
	}
}
