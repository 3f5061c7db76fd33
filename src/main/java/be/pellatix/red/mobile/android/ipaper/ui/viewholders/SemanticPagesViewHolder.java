/*
 * Binds one spread cell of a RecyclerView, made of a left and a right SemanticPage view. The
 * caller sets up the left page with configureLeftPage, then either fills the right page with
 * configureRightPage or hides it with hideRightPage; configureInterstitial instead hides the right
 * page and clears the left page's label and number. Section labels are left out when they repeat
 * the nearest earlier section found by scanning back through the SpreadDto elements, so a
 * section's name appears once where it begins.
 */
package be.pellatix.red.mobile.android.ipaper.ui.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.dto.PageDto;
import be.pellatix.red.mobile.android.ipaper.dto.SectionDto;
import be.pellatix.red.mobile.android.ipaper.dto.SpreadDto;
import be.pellatix.red.mobile.android.ipaper.dto.ViewElement;
import be.pellatix.red.mobile.android.ipaper.ui.views.SemanticPage;
import be.pellatix.red.mobile.android.ipaper.util.SemanticUtil;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;

import java.util.List;

public class SemanticPagesViewHolder extends RecyclerView.ViewHolder {
    private final SemanticPage leftPageView;
    private final SemanticPage rightPageView;

    public SemanticPagesViewHolder(View itemView) {
        super(itemView);

        leftPageView = (SemanticPage) itemView.findViewById(R.id.left_page);
        rightPageView = (SemanticPage) itemView.findViewById(R.id.right_page);
    }

    /**
     * rightPage may be null. position must index into pageViewElements, and for position >= 1 the
     * scan back through earlier elements is used.
     */
    public void configureLeftPage(PageDto leftPage, PageDto rightPage, int position,
                                  List<ViewElement> pageViewElements, SectionDto selectedSection) {
        leftPageView.setPageNumber(leftPage.getPageNr());
        
        boolean showTopLine = SemanticUtil.indexIsPartOfSection(leftPage.getPageIndex(), selectedSection);

        if(position == 0) {
            leftPageView.configureMargins(true, true, true, false);
            leftPageView.configureTopLine(showTopLine, false, true);
            leftPageView.setSection(leftPage.getSection());
        } else {
            boolean isLastPage = (position == (pageViewElements.size() - 1));

            leftPageView.configureMargins(true, false, false, isLastPage);

            String previousSection = getPreviousSection(position, pageViewElements);

            boolean sectionIsEqualToPreviousSection = StringUtils.equals(leftPage.getSection(), previousSection);
            // A left page without a section whose right page continues the previous section is
            // treated as a continuation: it gets no label, and its top line joins the previous
            // one.
            boolean sectionIsNullAndPreviousSectionIsEqualToNextSection = (leftPage.getSection() == null && rightPage != null
                    && StringUtils.equals(rightPage.getSection(), previousSection));
            if (sectionIsEqualToPreviousSection || sectionIsNullAndPreviousSectionIsEqualToNextSection) {
                leftPageView.configureTopLine(showTopLine, true, false);
                leftPageView.setSection(null);
            } else {
                // Bind the left border of the top line only when there is no section label
                leftPageView.configureTopLine(showTopLine, (leftPage.getSection() == null), false);
                leftPageView.setSection(leftPage.getSection());
            }
        }
    }

    /**
     * Visibility is reset because hideRightPage or configureInterstitial may have hidden the view
     * on a recycled holder. The top line always has its left border enabled, so it runs on from
     * the left page's line.
     */
    public void configureRightPage(PageDto rightPage, PageDto leftPage, int position,
            List<ViewElement> pageViewElements, SectionDto selectedSection) {
        rightPageView.setVisibility(View.VISIBLE);
        rightPageView.setPageNumber(rightPage.getPageNr());
        rightPageView.configureMargins(false, true, false, false);

        boolean showTopLine = SemanticUtil.indexIsPartOfSection(rightPage.getPageIndex(), selectedSection);
        rightPageView.configureTopLine(showTopLine, true, false);
        if (StringUtils.equals(rightPage.getSection(), leftPage.getSection())) {
            rightPageView.setSection(null);
        } else {
            // The scan starts before this spread, so it compares with earlier spreads only. Called
            // at position 0, it would read index -1.
            String previousSection = getPreviousSection(position, pageViewElements);

            if(StringUtils.equals(rightPage.getSection(), previousSection)) {
                rightPageView.setSection(null);
            } else {
                rightPageView.setSection(rightPage.getSection());
            }
        }
    }

    public void hideRightPage() {
        rightPageView.setVisibility(View.GONE);
    }
    
    public void configureInterstitial() {
        rightPageView.setVisibility(View.GONE);
        leftPageView.setSection(null);

        leftPageView.setPageNumber(null);
    }

    /**
     * Walks backwards from position - 1 down to 0, skipping elements that are not SpreadDto, and
     * returns the first non-null section. Unlike the article holder, an empty string counts as a
     * section here, and null means none was found.
     */
    private String getPreviousSection(int position, List<ViewElement> pageViewElements) {
        ViewElement previousPage;

        do {
            position--;
            previousPage = pageViewElements.get(position);

            if (previousPage instanceof SpreadDto) {
                SpreadDto spread = (SpreadDto) previousPage;

                // The right page of the previous spread is checked before its left page
                if(spread.hasRightPage()) {
                    String rightPageSection = spread.getRightPage().getSection();

                    if (rightPageSection != null) {
                        return rightPageSection;
                    }
                }

                String leftPageSection = spread.getLeftPage().getSection();

                if (leftPageSection != null) {
                    return leftPageSection;
                }
            }
        } while(position > 0);

        return null;
    }

    /**
     * Exposes the page views so code outside the holder can work on them directly.
     */
    public SemanticPage getLeftPageView() {
        return leftPageView;
    }

    public SemanticPage getRightPageView() {
        return rightPageView;
    }
}
