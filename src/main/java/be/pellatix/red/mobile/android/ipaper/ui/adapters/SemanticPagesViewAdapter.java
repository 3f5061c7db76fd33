/*
 * Lays out spreads and interstitial elements in a RecyclerView, with every image scaled to one
 * fixed height. On bind, a spread renders its left page, then renders its right page or hides that
 * slot. An interstitial renders its landscape material into the left slot. Each render reads the
 * preview's pixel size, caches it per file in insertion order, and derives the display width from
 * the ratio to requiredHeight. getFirstElementWidth reads the earliest cached size, so at least
 * one element must have been rendered before it is called.
 */
package be.pellatix.red.mobile.android.ipaper.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.dto.PageDto;
import be.pellatix.red.mobile.android.ipaper.dto.PageInterstitialDto;
import be.pellatix.red.mobile.android.ipaper.dto.SectionDto;
import be.pellatix.red.mobile.android.ipaper.dto.SpreadDto;
import be.pellatix.red.mobile.android.ipaper.dto.ViewElement;
import be.pellatix.red.mobile.android.ipaper.ui.SemanticActivity;
import be.pellatix.red.mobile.android.ipaper.ui.viewholders.SemanticPagesViewHolder;
import be.pellatix.red.mobile.android.ipaper.ui.views.SemanticPage;
import be.pellatix.red.mobile.android.ipaper.util.AssetUtil;
import be.pellatix.red.mobile.android.ipaper.util.BitmapUtil;
import be.pellatix.red.mobile.android.ipaper.util.SemanticUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SemanticPagesViewAdapter extends SemanticAdapter<SemanticPagesViewHolder> {
    private final SemanticActivity semanticActivity;
    /**
     * The map is keyed by preview file. LinkedHashMap keeps insertion order, so its first entry is
     * the first file rendered.
     */
    private final Map<File, BitmapUtil.Dimension> elementDimensions = new LinkedHashMap<File, BitmapUtil.Dimension>();
    private List<ViewElement> pageViewElements = new ArrayList<ViewElement>();
    private final int requiredHeight;

    public SemanticPagesViewAdapter(final SemanticActivity semanticActivity, final List<ViewElement> pageViewElements, final int requiredHeight) {
        this.semanticActivity = semanticActivity;
        this.pageViewElements = pageViewElements;
        this.requiredHeight = requiredHeight;
    }

    @Override
    public int getFirstElementWidth() {
        // width of the first element whose dimensions were cached
        final Map.Entry<File, BitmapUtil.Dimension> firstElement = elementDimensions.entrySet().iterator().next();
        // The result is the scaled on-screen width, not the image's pixel width.
        return getImageWidth(firstElement.getValue());
    }

    @Override
    public int getFirstIndexForSection(final SectionDto section) {
        // Pages are addressed directly by the section's first index, with no search as in the
        // articles adapter. getSectionForIndex hands the right-page flag on to SemanticUtil
        // unchanged.
        return section.getFirstIdx();
    }

    @Override
    public SectionDto getSectionForIndex(final int index, final Iterable<SectionDto> sections, final boolean isRightPageOfSpreadBooked) {
        return SemanticUtil.sectionForIndex(index, sections, isRightPageOfSpreadBooked);
    }

    @Override
    public SemanticPagesViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View layout = LayoutInflater.from(semanticActivity).inflate(R.layout.pages_semantic_cell, parent, false);
        return new SemanticPagesViewHolder(layout);
    }

    @Override
    public int getItemCount() {
        return pageViewElements.size();
    }

    @Override
    public void onBindViewHolder(final SemanticPagesViewHolder holder, final int position) {
        final ViewElement viewElement = pageViewElements.get(position);
        if (viewElement instanceof SpreadDto) {
            final SpreadDto spread = (SpreadDto) viewElement;
            final PageDto leftPage = spread.getLeftPage();

            renderPage(leftPage, holder.getLeftPageView());
            // Each page is configured together with the opposite page of its spread, the whole
            // element list and the selected section.
            holder.configureLeftPage(leftPage, spread.getRightPage(), position, pageViewElements, getSelectedSection());
            if (spread.hasRightPage()) {
                final PageDto rightPage = spread.getRightPage();

                renderPage(rightPage, holder.getRightPageView());
                holder.configureRightPage(rightPage, leftPage, position, pageViewElements, getSelectedSection());
            } else {
                holder.hideRightPage();
            }
        } else if (viewElement instanceof PageInterstitialDto) {
            // Interstitials take the landscape material file from the download folder. The
            // element's unique id is passed where pages pass their page id.
            final File materialFile = AssetUtil.interstitialMaterial(AssetUtil.getDownloadFolder(semanticActivity), ((PageInterstitialDto) viewElement).getMaterialLandscape().getId());
            renderPage(materialFile, ((PageInterstitialDto) viewElement).getUniqueId(), holder.getLeftPageView());
            holder.configureInterstitial();
        }
    }

    private void renderPage(final PageDto pageDto, final SemanticPage semanticPage) {
        // The preview file comes from the shared asset storage service, located by paper id, page
        // id and the getPageDmzId value.
        final File pagePreview = PaperApp.assetStorageService.pagePreview(pageDto.getPaperId(), pageDto.getPageId(), pageDto.getPageDmzId());
        renderPage(pagePreview, String.valueOf(pageDto.getPageId()), semanticPage);
    }

    private void renderPage(final File pagePreviewAbsoluteFile, final String pageId, final SemanticPage semanticPage) {
        final BitmapUtil.Dimension imageDimension;
        // Reading dimensions means decoding the file, so caching per file avoids repeating it when
        // rows are rebound. The cache is never cleared and gains one entry per distinct file.
        if (elementDimensions.containsKey(pagePreviewAbsoluteFile)) {
            // reuse dimensions already calculated
            imageDimension = elementDimensions.get(pagePreviewAbsoluteFile);
        } else {
            imageDimension = BitmapUtil.decodeBitmapToGetDimensions(pagePreviewAbsoluteFile);
            elementDimensions.put(pagePreviewAbsoluteFile, imageDimension);
        }
        semanticPage.configureImage(pagePreviewAbsoluteFile, pageId, getImageWidth(imageDimension), requiredHeight, semanticActivity);
    }

    private int getImageWidth(final BitmapUtil.Dimension dimensions) {
        // Example: a 1200x1600 preview with requiredHeight 400 gives a ratio of 4.0 and a width of
        // 300; the result is truncated.
        final float ratio = (float) dimensions.getHeight() / requiredHeight;
        return (int) (dimensions.getWidth() / ratio);
    }
}
