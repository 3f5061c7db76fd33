/*
 * Shows one high-resolution image fetched from the URL passed in its arguments. The fragment hands
 * itself to the downloader as the callback, so a finished download hides the progress bar and a
 * failed one swaps the image for the "unavailable" text. Tapping the image asks the host activity
 * to toggle its caption, credit and action bar. When the view is torn down, the download is
 * cancelled and the view references are dropped.
 */
package be.pellatix.red.mobile.android.ipaper.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.receiver.PictureDownloadedHandler;
import be.pellatix.red.mobile.android.ipaper.ui.AssetsViewActivity;
import be.pellatix.red.mobile.android.ipaper.util.ImageDownloader;
import be.pellatix.red.mobile.android.ipaper.util.RString;

public class AssetsViewFragment extends Fragment implements PictureDownloadedHandler {

	private static final String HIGHRES_URL = "highresUrl";
	private ImageDownloader.BitmapDownloaderTask bitmapDownloaderTask;
	private ProgressBar progressBar;
	private TextView textView;
	private Activity activity;
	private ImageView imageView;

	/**
	 * The URL goes into the arguments Bundle rather than a field, so it survives when the system
	 * recreates the fragment.
	 */
	public static Fragment newInstance(String highresUrl) {
		AssetsViewFragment assetsViewFragment = new AssetsViewFragment();
		Bundle args = new Bundle();
		args.putString(HIGHRES_URL, highresUrl);
		assetsViewFragment.setArguments(args);
		return assetsViewFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageDownloader imageDownloader = new ImageDownloader(this);
		String highresUrl = getArguments().getString(HIGHRES_URL);
		View root = inflater.inflate(R.layout.assets_view_fragment, null);
		progressBar = (ProgressBar) root.findViewById(R.id.assets_view_progress_bar);
		textView = (TextView) root.findViewById(R.id.assets_fragment_text);
		// The message is filled in up front, but it only becomes visible in handlePictureError.
		textView.setText(RString.getInstance().get(inflater.getContext(), R.string.image_unavailable));
		// The activity is cached so the error callback can check it; onDestroyView clears it, so
		// an error that arrives after teardown changes nothing.
		activity = getActivity();
		imageView = (ImageView) root.findViewById(R.id.assets_fragment_image);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AssetsViewActivity) getActivity()).toggleCaptionCreditAndActionBar();
			}
		});
		// The task is kept so onDestroyView can cancel a download that is still running.
		bitmapDownloaderTask = imageDownloader.download(highresUrl, imageView);
		return root;
	}

	@Override
	public void handlePictureDownloaded(ImageView imageView) {
		progressBar.setVisibility(View.GONE);

	}

	@Override
	public void handlePictureError(final ImageView imageView, Exception e) {
		if (activity != null) {
			// A final local copy is needed for the anonymous Runnable, and it still holds the view
			// even if onDestroyView nulls the field before the Runnable runs.
			final TextView errorTextView = textView;
			// The view changes are posted to the UI thread because the error may be reported from
			// the download's worker thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					errorTextView.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (bitmapDownloaderTask != null) {
			// Passing true interrupts the task if it is already running.
			bitmapDownloaderTask.cancel(true);
		}
		bitmapDownloaderTask = null;
		imageView = null;
		textView = null;
		activity = null;
	}
}
