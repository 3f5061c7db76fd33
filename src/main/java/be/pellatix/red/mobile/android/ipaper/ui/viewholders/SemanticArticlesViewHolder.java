/*
 * Fills one article cell of a RecyclerView list with a section label, a page number, a top line
 * marking the selected section, HTML text, and either a photo or an advertisement image.
 * bindArticle drives the whole bind. It uses the cell's position and the earlier list elements to
 * set margins and to decide whether the section label and page number repeat. It then builds the
 * text with getText: non-empty text leads to setPhoto and empty text to setAdvertisement. Data is
 * fetched through ArticleService with the SemanticActivity as context, and a tap reports the
 * article id back to that activity.
 */
package be.pellatix.red.mobile.android.ipaper.ui.viewholders;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.dto.AdvertisementDto;
import be.pellatix.red.mobile.android.ipaper.dto.ArticleDto;
import be.pellatix.red.mobile.android.ipaper.dto.AssetDto;
import be.pellatix.red.mobile.android.ipaper.dto.BodyElementDto;
import be.pellatix.red.mobile.android.ipaper.dto.SectionDto;
import be.pellatix.red.mobile.android.ipaper.dto.ViewElement;
import be.pellatix.red.mobile.android.ipaper.provider.dao.ArticleDao;
import be.pellatix.red.mobile.android.ipaper.service.ArticleService;
import be.pellatix.red.mobile.android.ipaper.ui.SemanticActivity;
import be.pellatix.red.mobile.android.ipaper.util.BitmapUtil;
import be.pellatix.red.mobile.android.ipaper.util.SemanticUtil;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SemanticArticlesViewHolder extends RecyclerView.ViewHolder {
    private final TextView textView;
    private final TextView pageNumberLabel;
    private final TextView sectionLabel;
    private final ImageView photoImageView;
    private final LinearLayout container;
    private final View topLine;

    /**
     * Serves as the context for the service, DAO and image-loader lookups, and receives cell taps.
     */
    private final SemanticActivity semanticActivity;
    /**
     * Only passed to getAssets, so photos are looked up per paper as well as per article.
     */
    private final long paperId;

    public SemanticArticlesViewHolder(View itemView, SemanticActivity semanticActivity, long paperId) {
        super(itemView);

        this.semanticActivity = semanticActivity;
        this.paperId = paperId;

        topLine = itemView.findViewById(R.id.top_line);
        sectionLabel = (TextView) itemView.findViewById(R.id.section_label);
        pageNumberLabel = (TextView) itemView.findViewById(R.id.page_number);

        container = (LinearLayout) itemView.findViewById(R.id.container);
        textView = (TextView) itemView.findViewById(R.id.text);
        photoImageView = (ImageView) itemView.findViewById(R.id.photo);
    }

    /**
     * Requires position to index into articles, and every element before position must be an
     * ArticleDto, because earlier elements are cast when looking back.
     */
    public void bindArticle(final ArticleDto article, int position, List<ViewElement> articles, SectionDto selectedSection) {
        String section = article.getSection();
        int pageNumber = article.getPageNumber();
        // The top line is shown only when the article's page index falls inside the selected
        // section, so it marks the selected section across consecutive cells.
        boolean showTopLine = SemanticUtil.indexIsPartOfSection(article.getPageIndex(), selectedSection);

        // The first cell has no predecessor, so it always shows both its section label and its
        // page number and gets the full left offset.
        if(position == 0) {
            configureMargins(true, false);
            configureTopLine(showTopLine, false, true);

            sectionLabel.setText(section);
            pageNumberLabel.setText(String.valueOf(pageNumber));
        } else {
            // Only the last element gets the full right offset; for a one-element list, position 0
            // takes the branch above, so its right side stays at half offset.
            boolean isLastPage = (position == (articles.size() - 1));
            configureMargins(false, isLastPage);

            // The comparison is with the nearest earlier non-empty section, so for sections
            // "Sport", "", "Sport" the third cell shows no label and its top line joins the
            // previous one with no left margin.
            if(StringUtils.equals(section, getPreviousSection(position, articles))) {
                configureTopLine(showTopLine, true, false);
                sectionLabel.setText(null);
            } else {
                // Bind the left border of the top line only when there is no section label
                configureTopLine(showTopLine, (section == null), false);
                sectionLabel.setText(section);
            }

            ArticleDto previousArticle = (ArticleDto) articles.get(position - 1);

            // When on the same page, don't show the page number again
            if (previousArticle.getPageIndex() == article.getPageIndex()) {
                pageNumberLabel.setText(null);
            } else {
                pageNumberLabel.setText(String.valueOf(pageNumber));
            }
        }

        // Text is empty only when top title, title, intro and the first body element are all
        // absent, and such a cell is treated as an advertisement.
        String text = getText(article);

        if(StringUtils.isNotEmpty(text)) {
            setPhoto(article);
            textView.setText(Html.fromHtml(text));
        } else {
            setAdvertisement(article);
            textView.setText(null);
        }

        // A new listener is set on each bind, replacing the one from the article this recycled
        // holder showed before.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                semanticActivity.tappedCell(article.getId());
            }
        });
    }

    /**
     * Walks backwards from position - 1 down to 0 and returns the first non-empty section, or null
     * if there is none; callers must pass position >= 1, or the first get reads index -1.
     */
    private String getPreviousSection(int position, List<ViewElement> articles) {
        ArticleDto article;
        String section;

        do {
            position--;
            article = (ArticleDto) articles.get(position);
            section = article.getSection();

            if (StringUtils.isNotEmpty(section)) {
                return section;
            }
        } while(position > 0);

        return null;
    }

    /**
     * Builds HTML for Html.fromHtml: an optional top title line, a bold black title line, then the
     * intro, or the first body element's text when the intro is empty. For example, top title "A",
     * title "B" and no intro or body give "A<br /><font color='black'><b>B</b></font><br />".
     */
    private String getText(ArticleDto article) {
        String topTitle = article.getTopTitle();
        String title = article.getTitle();
        String intro = article.getIntro();

        StringBuilder stringBuilder = new StringBuilder();

        if(StringUtils.isNotEmpty(topTitle)) {
            stringBuilder.append(topTitle).append("<br />");
        }

        if(StringUtils.isNotEmpty(title)) {
            stringBuilder.append("<font color='black'>");
            stringBuilder.append("<b>").append(title).append("</b>");
            stringBuilder.append("</font>");
            stringBuilder.append("<br />");
        }

        if(StringUtils.isNotEmpty(intro)) {
            stringBuilder.append("<font color='black'>");
            stringBuilder.append(intro);
            stringBuilder.append("</font>");
        } else {
            // This fallback queries the body elements through the DAO on every bind of an article
            // without an intro.
            ArticleService articleService = ArticleService.getInstance(semanticActivity);
            BodyElementDto[] bodyElements =
                    articleService.getBodyElements(ArticleDao.getInstance(semanticActivity), article.getId());

            if(bodyElements.length > 0) {
                stringBuilder.append("<font color='black'>");
                stringBuilder.append(bodyElements[0].getText());
                stringBuilder.append("</font>");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Shows the preview of the article's first asset, decoded synchronously during the bind, or
     * hides the image view when the article has no assets.
     */
    private void setPhoto(ArticleDto article) {
        ArticleService articleService = ArticleService.getInstance(semanticActivity);
        AssetDto[] assets = articleService.getAssets(ArticleDao.getInstance(semanticActivity), paperId, article.getId());

        // An ad still loading for the article bound before must not land on this one's photo.
        BitmapUtil.getImageLoader(semanticActivity).cancelDisplayTask(photoImageView);

        if(assets.length > 0) {
            AssetDto asset  = assets[0];
            photoImageView.setVisibility(View.VISIBLE);

            // Set the photo for the current article
            String path = asset.getAssetPreviewPath();
            photoImageView.setImageBitmap(BitmapUtil.decodeBitmapUnscaled(path, BitmapUtil.createOptions(path, semanticActivity)));
        } else {
            // Clear the image before hiding the view
            photoImageView.setImageBitmap(null);
            photoImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the first advertisement's image URL through the Universal Image Loader, which displays
     * it asynchronously; the view is hidden when there is no advertisement.
     */
    private void setAdvertisement(ArticleDto article) {
        ArticleService articleService = ArticleService.getInstance(semanticActivity);
        AdvertisementDto[] assets = articleService.getAdvertisements(ArticleDao.getInstance(semanticActivity), article.getId());

        if(assets.length > 0) {
            AdvertisementDto ad = assets[0];
            photoImageView.setVisibility(View.VISIBLE);

            // Clearing first keeps a recycled cell from showing the previous article's photo until
            // the ad image arrives.
            photoImageView.setImageBitmap(null);
            ImageLoader imageLoader = BitmapUtil.getImageLoader(semanticActivity);
            imageLoader.displayImage(ad.getImageUrl(), photoImageView, BitmapUtil.getDisplayImageOption());
        } else {
            // Clear the image before hiding the view
            photoImageView.setImageBitmap(null);
            photoImageView.setVisibility(View.GONE);
        }
    }

    /**
     * The labels get only horizontal margins, while the container also gets a bottom margin of one
     * full offset.
     */
    private void configureMargins(boolean isFirstPage, boolean isLastPage) {
        setOffsetForView(sectionLabel, false, isFirstPage, isLastPage);
        setOffsetForView(pageNumberLabel, false, isFirstPage, isLastPage);
        setOffsetForView(container, true, isFirstPage, isLastPage);
    }

    /**
     * The line's left margin is 0 when the left border is enabled, so it touches the previous
     * cell's line. Otherwise it is one full offset on the first cell and half an offset elsewhere,
     * matching setOffsetForView; with an offset of 16 px that gives 0, 16 or 8.
     */
    private void configureTopLine(boolean isPartOfCurrentSection, boolean leftBorderIsEnabled, boolean firstPage) {
        if(isPartOfCurrentSection) {
            topLine.setVisibility(View.VISIBLE);

            int itemOffset = itemView.getResources().getDimensionPixelSize(R.dimen.semantic_cell_item_offset);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) topLine.getLayoutParams();
            layoutParams.setMargins(leftBorderIsEnabled ? 0 : firstPage ? itemOffset : itemOffset / 2, 0, 0, 0);
            topLine.setLayoutParams(layoutParams);
        } else {
            // INVISIBLE (not GONE), so the line keeps taking up its space
            topLine.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inner edges get half the offset, so two neighbouring cells together leave one full offset
     * between them, while the outer edges get a full one. With 16 px, the first cell has 16 left
     * and 8 right, middle cells 8 and 8, and the last cell 8 left and 16 right; the top margin is
     * always 0.
     */
    private void setOffsetForView(View view, boolean isBottomMarginSet, boolean isFirstPage, boolean isLastPage) {
        int itemOffset = view.getResources().getDimensionPixelSize(R.dimen.semantic_cell_item_offset);

        int leftMargin = isFirstPage ? itemOffset : itemOffset / 2;
        int rightMargin = isLastPage ? itemOffset: itemOffset / 2;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.setMargins(leftMargin, 0, rightMargin, isBottomMarginSet ? itemOffset : 0);
        view.setLayoutParams(layoutParams);
    }
}
