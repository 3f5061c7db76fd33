/*
 * Builds and shows one article page of a paper issue inside a fragment. onCreateView picks a
 * layout by device and orientation, reads the arguments packed by newInstance and starts
 * LoadArticleViewTask. When the article has a URL, that task loads it into a WebView. Otherwise it
 * fills titles, an HTML body and the first picture from ArticleService data, posting every view
 * change to the UI thread. onPostExecute then sets padding and title rulers and adds advertisement
 * frames whose images load through an ImageLoader. Text views are collected so updateTextSize can
 * resize them, onDestroyView cancels pending loads, and a pinch-out opens SemanticActivity.
 */
package be.pellatix.red.mobile.android.ipaper.ui.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.dto.AdvertisementDto;
import be.pellatix.red.mobile.android.ipaper.dto.ArticleDto;
import be.pellatix.red.mobile.android.ipaper.dto.AssetDto;
import be.pellatix.red.mobile.android.ipaper.dto.BodyElementDto;
import be.pellatix.red.mobile.android.ipaper.dto.SectionDto;
import be.pellatix.red.mobile.android.ipaper.dto.ViewElement;
import be.pellatix.red.mobile.android.ipaper.provider.dao.ArticleDao;
import be.pellatix.red.mobile.android.ipaper.receiver.OnPinchListener;
import be.pellatix.red.mobile.android.ipaper.service.ArticleService;
import be.pellatix.red.mobile.android.ipaper.ui.ArticleViewActivity;
import be.pellatix.red.mobile.android.ipaper.ui.AssetsViewActivity;
import be.pellatix.red.mobile.android.ipaper.ui.SemanticActivity;
import be.pellatix.red.mobile.android.ipaper.ui.views.FixedRatioFrameLayout;
import be.pellatix.red.mobile.android.ipaper.ui.views.PinchScrollView;
import be.pellatix.red.mobile.android.ipaper.util.AsyncBitmapLoader;
import be.pellatix.red.mobile.android.ipaper.util.BitmapUtil;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Acts as its own pinch listener; updateVisibleView registers it on the scroll view in both the
 * web and the native mode.
 */
public class ArticleViewFragment extends Fragment implements OnPinchListener {

	/**
	 * Sizes for the picture counter; isTabletAndLandscape stores one of them in
	 * pictureCntTextSize, the large one on tablets and the small one on phones.
	 */
	private static final float PICTURE_CNT_SIZE_LARGE = 13.0f;
	private static final float PICTURE_CNT_SIZE_SMALL = 9.0f;
	/**
	 * Offsets added to the preferred font size at first layout, e.g. a preferred 16 gives a top
	 * title of 15, a title of 21 and an author of 13. updateTextSize later sets every collected
	 * view except the picture counter to the plain preferred size.
	 */
	private static final float TOP_TITLE_SIZE_DIFFERENCE = -1.0f;
	private static final float TITLE_SIZE_DIFFERENCE = 5.0f;
	private static final float AUTHOR_SIZE_DIFFERENCE = -3.0f;
	private static final float NEXT_PREVIOUS_TITLE_SIZE = 12f;
	/**
	 * Static, so it is shared by every instance; it stays 0 until isTabletAndLandscape runs at the
	 * start of a load task.
	 */
	private static float pictureCntTextSize;
	
	/**
	 * Bundle keys; newInstance writes them and onCreateView and the task read them back.
	 */
	private static final String PREVIOUS_TITLE = "previousTitle";
	private static final String NEXT_TITLE = "nextTitle";

	private static final String HAS_PREVIOUS = "hasPrevious";
	private static final String HAS_NEXT = "hasNext";

	/**
	 * Body elements whose type equals this exact string are rendered as bold subtitles.
	 */
	private static final String TYPE_SUBTITLE = "SUBTITLE";
	private static final String DASH = " - ";
	/**
	 * HTML fragments that getBodyText joins before Html.fromHtml parses the result into a Spanned.
	 */
	private static final String NEW_LINE = "<br />";
	private static final String TWO_NEW_LINES = "<br /><br />";
	private static final String BOLD_START = "<b>";
	private static final String BOLD_CLOSE = "</b>";

	private static final String ARTICLE_OR_INTERSTITIAL = "ARTICLE_OR_INTERSTITIAL";
	private static final String POSITION = "position";
	private static final String SECTIONS = "sections";
	private static final String PAPER_AVAILABLE = "paperAvailable";
	private static final String PAPER_ID = "paperId";
	/**
	 * Tag on each advertisement spinner, so handlePictureDownloaded can find it with
	 * findViewWithTag.
	 */
	private static final String SPINNER_TAG = "spinner";

	/**
	 * Position and sections come from the arguments and are only passed on to SemanticActivity in
	 * pinchedOut.
	 */
	private int position;
	private ArrayList<SectionDto> sections;

	private float textSize;
	private Long paperId;
	private boolean isLandscape;

	/**
	 * Holds the running load task and loads the first asset preview; onDestroyView cancels it.
	 */
	private final AsyncBitmapLoader articleLoader = new AsyncBitmapLoader();
	/**
	 * Filled on the UI thread by the posted runnables, and read by updateTextSize.
	 */
	private final Collection<TextView> textViews = new ArrayList<TextView>();
	/**
	 * Advertisement image views whose display tasks onDestroyView cancels.
	 */
	private final Collection<ImageView> imageViews = new ArrayList<ImageView>();
	/**
	 * Advertisement frames; getAdvertisementView searches them by tag when an image callback
	 * arrives.
	 */
	private final Collection<FrameLayout> advertisementViews = new ArrayList<FrameLayout>();

	/**
	 * Read once when the class is initialised, so a later change to the preference does not affect
	 * the unit passed to setTextSize.
	 */
	private static final int FONT_SIZE_TYPE = Preferences.getFontSizeType();

	/**
	 * Everything goes into the argument Bundle, so a fragment the system recreates gets the same
	 * data. The previous and next flags and titles are only used on a tablet in landscape.
	 */
	public static Fragment newInstance(final boolean paperAvailable, final long paperIssueId, final ArticleDto article, final String previousTitle, final String nextTitle,
			final boolean hasPreviousArticle, final boolean hasNextArticle, final ArrayList<SectionDto> sections, final int position) {
		final Fragment f = new ArticleViewFragment();

		final Bundle args = new Bundle();
		args.putParcelable(ARTICLE_OR_INTERSTITIAL, article);
		args.putBoolean(PAPER_AVAILABLE, paperAvailable);
		args.putLong(PAPER_ID, paperIssueId);
		args.putString(PREVIOUS_TITLE, previousTitle);
		args.putString(NEXT_TITLE, nextTitle);
		args.putBoolean(HAS_PREVIOUS, hasPreviousArticle);
		args.putBoolean(HAS_NEXT, hasNextArticle);
		args.putParcelableArrayList(SECTIONS, sections);
		args.putInt(POSITION, position);
		
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final Activity activity = getActivity();

		// Inflating first also sets isLandscape before the task starts.
		final View v = inflateForPhoneOrTablet(inflater, activity);

		position = getArguments().getInt(POSITION);
		paperId = getArguments().getLong(PAPER_ID);
		sections = getArguments().getParcelableArrayList(SECTIONS);
		
		final ViewGroup root = (ViewGroup) v;

		final LoadArticleViewTask task = new LoadArticleViewTask(root, activity, getArguments());

		// The task is handed to articleLoader before it runs, so the loader is tied to it when
		// getBitmapUnscaled is called with the task and when onDestroyView calls cancel.
		articleLoader.setTask(task);
		task.execute();
		
		return root;
	}

	public boolean isLandscape() {
		return isLandscape;
	}
	
	public float getTextSize() {
		return textSize;
	}
	
	/**
	 * Rereads the preferred size and applies it to every collected view; the picture counter keeps
	 * pictureCntTextSize.
	 */
	public void updateTextSize(final Activity activity){
		textSize = Preferences.getPreferredFontSize(activity);
		
		for(final TextView textView : textViews){
			if(textView.getId() == R.id.article_view_nb_photos_text){
				textView.setTextSize(FONT_SIZE_TYPE, pictureCntTextSize);
			} else {
				textView.setTextSize(FONT_SIZE_TYPE, textSize);
			}
		}
	}

	/**
	 * Only a landscape tablet gets the tablet layout. A landscape phone falls through to the
	 * portrait layout, yet isLandscape is still true. The view is inflated without a parent.
	 */
	private View inflateForPhoneOrTablet(final LayoutInflater inflater, final Activity activity) {
		if (PaperApp.isInLandscapeMode(activity)) {
			isLandscape = true;
			if (PaperApp.isTablet(activity)) {
				return inflater.inflate(R.layout.article_view_fragment_landscape_tablet, null);
			}
		} else {
			isLandscape = false;
		}
		return inflater.inflate(R.layout.article_view_fragment_portrait, null);
	}

	/**
	 * Replaces every literal "{{uaid}}" in the URL, e.g. "p?u={{uaid}}" with uaid "abc" gives
	 * "p?u=abc".
	 */
	protected String generateValidUrl(final String sourceUrl, final String uaid) {
		return sourceUrl.replace("{{uaid}}", uaid);
	}

	private class LoadArticleViewTask extends AsyncTask<Boolean, Long, Boolean> {

		private final ViewGroup root;
		private final Activity activity;
		private final boolean paperAvailable;
		private final long paperId;
		private final ArticleDto article;
		/**
		 * Set in doInBackground and read in onPostExecute once the background work is done.
		 */
		private AdvertisementDto[] advertisements;

		private LoadArticleViewTask(final ViewGroup root, final Activity activity, final Bundle args) {
			this.root = root;
			this.activity = activity;

			this.paperAvailable = args.getBoolean(PAPER_AVAILABLE);
			this.paperId = args.getLong(PAPER_ID);
			this.article = args.getParcelable(ARTICLE_OR_INTERSTITIAL);
		}

		@Override
		protected Boolean doInBackground(final Boolean... params) {

			// Besides the check, this call sets pictureCntTextSize, which addAssetsToView and
			// updateTextSize rely on, so it has to run before createArticleView.
			if (isTabletAndLandscape(activity)) {
				setButtons();
			}

			return createArticleView();
		}

		/**
		 * Both listeners cast the activity to ArticleViewActivity, so this fragment must be hosted
		 * there whenever the buttons are shown.
		 */
		private void setButtons() {
			setButton(getArguments().getBoolean(HAS_PREVIOUS), root, activity, R.id.article_view_previous_button, R.id.article_view_previous_title, getArguments().getString(PREVIOUS_TITLE),
					new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							((ArticleViewActivity) activity).jumpToPreviousArticle();
						}
					});

			setButton(getArguments().getBoolean(HAS_NEXT), root, activity, R.id.article_view_next_button, R.id.article_view_next_title, getArguments().getString(NEXT_TITLE), new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					((ArticleViewActivity) activity).jumpToNextArticle();
				}
			});
		}

		/**
		 * A non-empty article URL selects the web view, after substituting the RANDOM_ID
		 * preference; otherwise the native layout is built.
		 */
		private Boolean createArticleView() {
			final String url = article.getUrl();
			if (StringUtils.isNotEmpty(url)) {
				return createOnlinePuzzleArticleView(generateValidUrl(url, Preferences.RANDOM_ID.getValueAsString(activity)));
			} else {
				return createDefaultArticleView();
			}
		}

		/**
		 * The WebView can only be touched on the UI thread, so its setup is posted; the method
		 * returns true at once, before the page has loaded.
		 */
		private Boolean createOnlinePuzzleArticleView(final String url) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					WebView webView = updateVisibleView(true);

					webView.setWebViewClient(new InAppWebViewClient());
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setBuiltInZoomControls(true);
					webView.loadUrl(url);
				}
			});
			return true;
		}

		/**
		 * The scroll view is made visible first, then the DAO data is loaded on the calling
		 * thread. Cancellation is checked only once, after all three queries; if cancelled, no
		 * view is filled and the result is false.
		 */
		private Boolean createDefaultArticleView() {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateVisibleView(false);
				}
			});

			final ArticleDao articleDao = ArticleDao.getInstance(activity);
			final ArticleService articleService = ArticleService.getInstance(activity);
			// Writes the fragment's textSize field, which getTextSize returns.
			textSize = Preferences.getPreferredFontSize(activity);

			final long articleId = article.getId();
			final BodyElementDto[] bodyElements = articleService.getBodyElements(articleDao, articleId);
			final AssetDto[] assets = articleService.getAssets(articleDao, paperId, articleId);
			advertisements = articleService.getAdvertisements(articleDao, articleId);

			final boolean isCancelled = isCancelled();

			// Becomes true when at least one asset exists, even if its bitmap later fails to load.
			Boolean hasAssets = false;

			if (!isCancelled) {
				initTextViewIfTextNotNull(root, R.id.article_view_top_title, article.getTopTitle(), textSize + TOP_TITLE_SIZE_DIFFERENCE, activity);
				initTextViewIfTextNotNull(root, R.id.article_view_title, article.getTitle(), textSize + TITLE_SIZE_DIFFERENCE, activity);
				initTextViewIfTextNotNull(root, R.id.article_view_author, article.getAuthor(), textSize + AUTHOR_SIZE_DIFFERENCE, activity);
				// Whether a body exists decides where the pictures go in addPicturesIfAvailable.
				final boolean bodyAvailable = addBodyIfAvailable(article, bodyElements, textSize, root, activity);
				hasAssets = addPicturesIfAvailable(paperAvailable, article, bodyAvailable, assets, root, activity);
			}

			return hasAssets;
		}

		/**
		 * Switches between the native scroll view and the web view. INVISIBLE rather than GONE
		 * keeps the hidden view's layout space.
		 */
		private WebView updateVisibleView(final Boolean puzzleViewIsVisible) {
			final PinchScrollView scrollView = (PinchScrollView) root.findViewById(R.id.article_view_scrollview);
			scrollView.setOnPinchListener(ArticleViewFragment.this);
			scrollView.setVisibility(puzzleViewIsVisible ? View.INVISIBLE : View.VISIBLE);
			
			final WebView webView = (WebView) root.findViewById(R.id.article_puzzle_webview);
			webView.setVisibility(puzzleViewIsVisible ? View.VISIBLE : View.INVISIBLE);
			return webView;
		}

		private boolean addPicturesIfAvailable(final boolean paperAvailable, final ArticleDto article, final boolean bodyAvailable, final AssetDto[] assets, final View root,
				final Activity activity) {
			final boolean hasPictures;
			if (assets != null && assets.length >= 1) {
				// A landscape tablet article without a body shows its pictures in the right panel;
				// every other case uses the photo container under the article.
				if (PaperApp.isTablet(activity) && PaperApp.isInLandscapeMode(activity) && !bodyAvailable) {
					addAssetsToView(article.getId(), assets, root, R.id.right_panel_pictures, paperAvailable, article.getSection(), activity);
				} else {
					addAssetsToView(article.getId(), assets, root, R.id.article_view_photo_container, paperAvailable, article.getSection(), activity);
				}
				hasPictures = true;
			} else {
				hasPictures = false;
			}
			return hasPictures;
		}

		/**
		 * Only the first asset's preview is loaded, unscaled, on the calling thread; if it returns
		 * null nothing is shown. Views are looked up here, but every change is posted to the UI
		 * thread.
		 */
		private void addAssetsToView(final long articleId, final AssetDto[] assets, final View root, int assetViewResourceId, final boolean paperAvailable, final String section, final Activity activity) {
			final Bitmap bitmap = articleLoader.getBitmapUnscaled(this, assets[0].getAssetPreviewPath(), activity);
			if (bitmap != null) {
				// The counter appears only with more than one asset, a fast connection and an
				// available paper; three assets show "3".
				final boolean multipleImages = assets.length > 1 && PaperApp.isOnlineFast() && paperAvailable;
				final View assetView = root.findViewById(assetViewResourceId);
				if (assetView != null && assetViewResourceId != 0) {
					assetView.setOnClickListener(createPhotoOnClickListener(articleId, section, paperAvailable, activity));

					final ImageView assetImageView = (ImageView) assetView.findViewById(R.id.article_view_photo);
					final View buttons = root.findViewById(R.id.previous_next_container);

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							assetView.setVisibility(View.VISIBLE);
							if (assetImageView != null) {
								assetImageView.setImageBitmap(bitmap);
								// Caps the picture at half the display height, e.g. 640 pixels on
								// a 1280-pixel-high display.
								assetImageView.setMaxHeight(activity.getWindowManager().getDefaultDisplay().getHeight() / 2);
							}
							// A bottom margin equal to the button bar's height keeps the bar from
							// covering the picture; the height is read when the runnable runs.
							if (buttons != null) {
								final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) assetView.getLayoutParams();
								layoutParams.setMargins(0, 0, 0, buttons.getHeight());
								assetView.setLayoutParams(layoutParams);
							}

							if(multipleImages){
								final View nbPhotosContainer = assetView.findViewById(R.id.article_view_nb_photos_container); 
								nbPhotosContainer.setVisibility(View.VISIBLE);
								final TextView nbPhotosText = (TextView) assetView.findViewById(R.id.article_view_nb_photos_text);
								nbPhotosText.setTextSize(FONT_SIZE_TYPE, pictureCntTextSize);
								textViews.add(nbPhotosText);
								nbPhotosText.setText(String.valueOf(assets.length));
							}
						}
					});
				}
			}
		}

		/**
		 * Runs on the UI thread after the background work. Padding is in raw pixels: 30 on every
		 * side on tablets, 20 and 10 on phones.
		 */
		@Override
		protected void onPostExecute(final Boolean hasAssets) {
			super.onPostExecute(hasAssets);

			final View articleContainer = root.findViewById(R.id.article_view_element_container);
			final View rulerBelow = root.findViewById(R.id.article_view_ruler_below_titles);

			final boolean shouldShowTitleRulers;
			// Rulers appear only when there is a top title or a title; tablets show one above and
			// one below, phones only the lower one.
			if (StringUtils.isNotEmpty(article.getTopTitle()) || StringUtils.isNotEmpty(article.getTitle())) {
				shouldShowTitleRulers = true;
			} else {
				shouldShowTitleRulers = false;
			}

			if (PaperApp.isTablet(activity)) {
				articleContainer.setPadding(30, 30, 30, 30);

				final View rulerAbove = root.findViewById(R.id.article_view_ruler_above_titles);
				if (shouldShowTitleRulers) {
					rulerAbove.setVisibility(View.VISIBLE);
					rulerBelow.setVisibility(View.VISIBLE);
				}
			} else {
				articleContainer.setPadding(20, 10, 20, 10);

				if (shouldShowTitleRulers) {
					rulerBelow.setVisibility(View.VISIBLE);
				}
			}

			// Advertisements are added only after the article content, below it in their own
			// container.
			if (advertisements != null) {
				addAdvertisements(advertisements);
			}
		}

		/**
		 * The image becomes visible and the spinner of the frame with the same tag is removed.
		 */
		public void handlePictureDownloaded(ImageView imageView) {
			imageView.setVisibility(View.VISIBLE);

			FrameLayout advertisementView = getAdvertisementView(imageView.getTag());

			if (advertisementView != null) {
				View spinner = advertisementView.findViewWithTag(SPINNER_TAG);
				ViewGroup parent = (ViewGroup) spinner.getParent();
				parent.removeView(spinner);
			}
		}

		/**
		 * Failure and cancellation hide the whole frame; GONE also collapses its margins.
		 */
		public void handlePictureError(ImageView imageView) {
			final FrameLayout advertisementView = getAdvertisementView(imageView.getTag());
			if (advertisementView != null) {
				advertisementView.setVisibility(View.GONE);
			}
		}

		/**
		 * Linear search that returns the first frame whose tag equals the image's tag, or null.
		 */
		private FrameLayout getAdvertisementView(final Object tag) {
			FrameLayout advertisementView = null;
			for (final FrameLayout frameLayout : advertisementViews) {
				if (tag.equals(frameLayout.getTag())) {
					advertisementView = frameLayout;
					break;
				}
			}
			return advertisementView;
		}

		/**
		 * Each advertisement gets a frame that keeps its width-to-height ratio and has top and
		 * bottom margins from the advertisement_padding dimension. The spinner is added before the
		 * image, so the image is drawn on top of it.
		 */
		private void addAdvertisements(final AdvertisementDto[] advertisements) {
			final ImageLoader imageLoader = BitmapUtil.getImageLoader(getActivity());
			final DisplayImageOptions displayImageOptions = BitmapUtil.getDisplayImageOption();

			final LinearLayout linearLayout = (LinearLayout) root.findViewById(R.id.article_advertisement_container);

			for (AdvertisementDto advertisementDto : advertisements) {
				final FrameLayout frameLayout = new FixedRatioFrameLayout(activity, advertisementDto.getWidth(), advertisementDto.getHeight());
				frameLayout.setTag(advertisementDto);

				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				final int advertisementPadding = (int) (getResources().getDimension(R.dimen.advertisement_padding));
				params.setMargins(0, advertisementPadding, 0, advertisementPadding);
				params.gravity = Gravity.CENTER;

				linearLayout.addView(frameLayout, params);

				addAdvertisementProgressBar(frameLayout);

				addAdvertisementImage(imageLoader, displayImageOptions, advertisementDto, frameLayout);

			}
		}

		private void addAdvertisementImage(final ImageLoader imageLoader, final DisplayImageOptions displayImageOptions, final AdvertisementDto advertisementDto, final ViewManager parent) {
			final ImageView imageView = new ImageView(activity);
			// This uses the same tag as the enclosing frame, since the listener finds the frame
			// and its spinner through this advertisement. Two ads sharing an image URL each keep
			// their own frame.
			imageView.setTag(advertisementDto);
			imageView.setVisibility(View.INVISIBLE);
			imageViews.add(imageView);
			
			imageLoader.displayImage(advertisementDto.getImageUrl(), imageView, displayImageOptions, new AdvertisementImageLoadingListener(imageView));

			final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER;

			parent.addView(imageView, layoutParams);
		}

		/**
		 * The frame is registered here, before its image starts loading, so the loader callbacks
		 * can find it.
		 */
		private void addAdvertisementProgressBar(final FrameLayout parent) {
			final ProgressBar progressbar = new ProgressBar(activity);
			progressbar.setTag(SPINNER_TAG);

			advertisementViews.add(parent);

			final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;

			parent.addView(progressbar, layoutParams);

		}

		/**
		 * Passes image loader callbacks to the task's handlers for the image view given at
		 * construction; the start event is ignored.
		 */
		private class AdvertisementImageLoadingListener implements ImageLoadingListener {

			private final ImageView imageView;

			private AdvertisementImageLoadingListener(final ImageView imageView) {
				this.imageView = imageView;
			}

			@Override
			public void onLoadingStarted(final String imageUri, final View view) {
			}

			@Override
			public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
				handlePictureError(imageView);
			}

			@Override
			public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
				handlePictureDownloaded(imageView);
			}

			@Override
			public void onLoadingCancelled(final String imageUri, final View view) {
				handlePictureError(imageView);
			}
		}

		/**
		 * Every link is loaded in this same WebView by returning true, and a load error falls back
		 * to the native article view.
		 */
		private class InAppWebViewClient extends WebViewClient {

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
				createDefaultArticleView();
			}
		}

	}

	/**
	 * Does nothing for empty text or a layout without this view. Showing, filling, sizing and
	 * registering the view all happen in one posted runnable, so textViews changes only on the UI
	 * thread.
	 */
	private void initTextViewIfTextNotNull(final View root, final int textViewResourceId, final CharSequence text, final float textSize, final Activity activity) {
		if (StringUtils.isNotEmpty(text)) {
			final TextView textView = (TextView) root.findViewById(textViewResourceId);
			if (textView != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						textView.setVisibility(View.VISIBLE);
						textView.setText(text);
						textView.setTextSize(FONT_SIZE_TYPE, textSize);
						textViews.add(textView);
					}
				});
			}
		}
	}

	/**
	 * The body counts as available when the intro, the location or any body element has text.
	 */
	private boolean addBodyIfAvailable(final ArticleDto article, final BodyElementDto[] bodyElements, final float textSize, final View root, final Activity activity) {
		final boolean bodyAvailable;
		if (StringUtils.isNotEmpty(article.getIntro()) || StringUtils.isNotEmpty(article.getLocation()) || !areBodyElementsEmpty(bodyElements)) {
			final Spanned bodyText = getBodyText(article, bodyElements);
			initTextViewIfTextNotNull(root, R.id.article_view_body_elements, bodyText, textSize, activity);
			bodyAvailable = true;
		} else {
			bodyAvailable = false;
		}
		return bodyAvailable;
	}

	/**
	 * A null or empty array counts as empty; the loop stops at the first element with text.
	 */
	private boolean areBodyElementsEmpty(final BodyElementDto[] bodyElementsDtos) {
		boolean areEmpty = true;
		if (bodyElementsDtos != null && bodyElementsDtos.length >= 1) {
			for (final BodyElementDto bodyElementsDto : bodyElementsDtos) {
				if (StringUtils.isNotEmpty(bodyElementsDto.getText())) {
					areEmpty = false;
					break;
				}
			}
		}
		return areEmpty;
	}

	/**
	 * Location comes first, in bold and followed by " - ", then the intro in bold and followed by
	 * two breaks, then the elements. The separators sit inside the bold tags, e.g. "<b>Loc -
	 * </b><b>Intro<br /><br /></b>".
	 */
	private Spanned getBodyText(final ArticleDto article, final BodyElementDto[] bodyElements) {
		final StringBuilder bodyText = new StringBuilder();

		appendBoldElementIfNotNull(bodyText, article.getLocation(), DASH);
		appendBoldElementIfNotNull(bodyText, article.getIntro(), TWO_NEW_LINES);
		appendBodyElements(bodyText, bodyElements);

		return Html.fromHtml(bodyText.toString());
	}

	private void appendBoldElementIfNotNull(final StringBuilder bodyText, final String element, final String ending) {
		if (StringUtils.isNotEmpty(element)) {
			bodyText.append(BOLD_START);
			bodyText.append(element);
			bodyText.append(ending);
			bodyText.append(BOLD_CLOSE);
		}
	}

	/**
	 * Subtitles become bold with one break. Other elements are joined by two breaks, with none
	 * after the last: PARA "a", SUBTITLE "s", PARA "b" gives "a<br /><br /><b>s<br /></b>b". Every
	 * element needs a non-null type.
	 */
	private void appendBodyElements(final StringBuilder bodyText, final BodyElementDto[] bodyElements) {
		for (int i = 0; i < bodyElements.length; i++) {
			final BodyElementDto bodyElement = bodyElements[i];
			final String text = bodyElement.getText();
			if (bodyElement.getType().equals(TYPE_SUBTITLE)) {
				appendBoldElementIfNotNull(bodyText, text, NEW_LINE);
			} else {
				bodyText.append(text);
				if (i < bodyElements.length - 1) {
					bodyText.append(TWO_NEW_LINES);
				}
			}
		}
	}

	/**
	 * A click acts only with a fast connection and an available paper. It then flags assetClicked
	 * on the activity, opens AssetsViewActivity for the article and records a tracking event with
	 * the section.
	 */
	private View.OnClickListener createPhotoOnClickListener(final long articleId, final String section, final boolean paperAvailable, final Activity activity) {

		return new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (PaperApp.isOnlineFast() && paperAvailable) {
					final ArticleViewActivity articleActivity = (ArticleViewActivity) activity;
					articleActivity.assetClicked = true;
					AssetsViewActivity.start(articleActivity, articleId);
					TrackingUtil.trackArticleView("foto openen in fullscreen", section);
				}
			}
		};
	}

	/**
	 * When the button is unavailable nothing is changed, so the arrow and title keep their layout
	 * state. The title's click listener is attached even when its text is empty.
	 */
	private void setButton(final boolean buttonAvailable, final View root, final Activity activity, final int arrowResourceId, final int titleResourceId, final String title,
			final View.OnClickListener onClickListener) {
		if (buttonAvailable) {
			final View arrow = root.findViewById(arrowResourceId);
			if (arrow != null) {
				setClickListener(arrow, onClickListener);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						arrow.setVisibility(View.VISIBLE);
					}
				});
			}

			initTextViewIfTextNotNull(root, titleResourceId, title, NEXT_PREVIOUS_TITLE_SIZE, activity);
			setClickListener(root.findViewById(titleResourceId), onClickListener);
		}
	}

	/**
	 * Also stores the picture counter size as a side effect, for tablets and phones alike.
	 */
	private boolean isTabletAndLandscape(final Activity activity) {
		if (PaperApp.isTablet(activity)) {
			pictureCntTextSize = PICTURE_CNT_SIZE_LARGE;
			if (PaperApp.isInLandscapeMode(activity)) {
				return true;
			}
		} else{
			pictureCntTextSize = PICTURE_CNT_SIZE_SMALL;
		}
		return false;
	}

	/**
	 * Null views are skipped, so layouts without a given view are tolerated.
	 */
	private void setClickListener(final View view, final View.OnClickListener onClickListener) {
		if (view != null) {
			view.setClickable(true);
			view.setOnClickListener(onClickListener);
		}
	}

	/**
	 * Cancels the bitmap task and each pending advertisement display, then forgets the image views
	 * and frames; textViews is left as it is.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		articleLoader.cancel();

		final ImageLoader imageLoader = BitmapUtil.getImageLoader(getActivity());
		for (final ImageView imageView : imageViews) {
			imageLoader.cancelDisplayTask(imageView);
		}
		imageViews.clear();
		advertisementViews.clear();
	}

	/**
	 * Loads every article of the issue on the calling thread and opens SemanticActivity with this
	 * page's sections and position.
	 */
	@Override
	public void pinchedOut() {
		final ArrayList<ViewElement> articles = ArticleService.getInstance(getActivity()).getArticles(paperId);
		SemanticActivity.startForResult(getActivity(), articles, sections, position, SemanticActivity.SemanticType.ARTICLE, paperId);
	}

}
