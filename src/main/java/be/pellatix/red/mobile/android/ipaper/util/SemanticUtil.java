/*
 * Groups the spreads of a view-element list into named sections and finds sections by spread or
 * page index. getSections walks the list once, skipping ads, and feeds each spread to
 * handleLeftPage and then handleRightPage. Those two share the section being built: they close it
 * when a page names another section and open the next one. Spread bounds are positions in the full
 * list, ads included, while page bounds come from each page's own index.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import be.pellatix.red.mobile.android.ipaper.dto.PageDto;
import be.pellatix.red.mobile.android.ipaper.dto.SectionDto;
import be.pellatix.red.mobile.android.ipaper.dto.SpreadDto;
import be.pellatix.red.mobile.android.ipaper.dto.ViewElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SemanticUtil {

    private SemanticUtil() {
    }

    /**
     * Returns the first section whose inclusive spread range holds the index, or null. With
     * firstOfSpread set, a section that ends on the left page of exactly this spread is passed
     * over, so a later section starting on that spread can match instead.
     */
    public static SectionDto sectionForIndex(final int index,
                                             final Iterable<SectionDto> sections,
                                             final boolean firstOfSpread) {
        for (final SectionDto section : sections) {
            final boolean isSpecialSectionCase = section.getLastIdx() == index && section.getLastPageIsLeftPage() && firstOfSpread;

            if (!isSpecialSectionCase && index >= section.getFirstIdx() && index <= section.getLastIdx()) {
                return section;
            }
        }
        return null;
    }

    /**
     * Same search, but by inclusive page range instead of spread range.
     */
    public static SectionDto sectionForIndex(final int index, final Iterable<SectionDto> sections) {
        for (final SectionDto section : sections) {
            if (index >= section.getFirstPageIdx() && index <= section.getLastPageIdx()) {
                return section;
            }
        }
        return null;
    }

    public static boolean indexIsPartOfSection(final int index, final SectionDto section) {
        return index >= section.getFirstPageIdx() && index <= section.getLastPageIdx();
    }

    public static ArrayList<SectionDto> getSections(final List<ViewElement> viewElements) {
        final ArrayList<SectionDto> sections = new ArrayList<SectionDto>();
        SectionDto currentSection = null;
        // The last spread may be followed by ads; it still ends the last section.
        int lastSpreadIndex = viewElements.size() - 1;
        // Stops at 0 without checking that element; an empty list leaves -1 and yields no
        // sections.
        while (lastSpreadIndex > 0 && viewElements.get(lastSpreadIndex).isAd()) {
            lastSpreadIndex--;
        }
        for (int spreadIndex = 0; spreadIndex < viewElements.size(); spreadIndex++) {
            final ViewElement cur = viewElements.get(spreadIndex);
            if (!cur.isAd()) {
                final SpreadDto spread = (SpreadDto) cur;
                // Left comes before right, so a section closed or extended by the left page is
                // settled before the right page is tested.
                currentSection = handleLeftPage(sections, currentSection, spreadIndex, spread, lastSpreadIndex == spreadIndex);
                currentSection = handleRightPage(sections, currentSection, spreadIndex, spread);
            }
        }
        return sections;
    }

    /**
     * A left page naming a different section ends the current one at list position index - 1, on
     * the page just before this one, and then opens the new section here. Pages with a null
     * section stay in the current one.
     */
    private static SectionDto handleLeftPage(final Collection<SectionDto> sections, SectionDto currentSection, final int index,
                                             final SpreadDto spread, final boolean isLastIndex) {
        final PageDto leftPage = spread.getLeftPage();
        final String leftPageSection = leftPage.getSection();

        if (shouldAddNewSection(currentSection, leftPageSection)) {

            if (currentSection != null) {
                currentSection.setLastIdx(index - 1);
                currentSection.setLastPageIdx(leftPage.getPageIndex() - 1);
                currentSection.setLastPageIsLeftPage(false);
            }
            currentSection = addSectionAndReturn(sections, index, leftPageSection, leftPage.getPageIndex());

        } else if (isLastIndex && currentSection != null) {

            // On the last spread, the current section ends at this left page.
            currentSection.setLastIdx(index);
            currentSection.setLastPageIdx(leftPage.getPageIndex());
            currentSection.setLastPageIsLeftPage(true);
        }
        return currentSection;
    }

    private static SectionDto handleRightPage(final Collection<SectionDto> sections, SectionDto currentSection, final int index,
                                              final SpreadDto spread) {
        final PageDto rightPage = spread.getRightPage();
        if (rightPage != null) {

            final String rightPageSection = rightPage.getSection();

            // Example: at spread 1, page 2 in 'A' and page 3 in 'B' end A at spread 1 on page 2,
            // its left page, and start B at spread 1 with page 3.
            if (shouldAddNewSection(currentSection, rightPageSection)) {
                if (currentSection != null) {
                    currentSection.setLastIdx(index);
                    currentSection.setLastPageIdx(rightPage.getPageIndex() - 1);
                    currentSection.setLastPageIsLeftPage(true);
                }
                currentSection = addSectionAndReturn(sections, index, rightPageSection, rightPage.getPageIndex());
            } else if (currentSection != null && currentSection.getLastIdx() == index) {
                // The section already reaches this spread (it starts on the left page, or this is
                // the last spread), so it ends on this right page until a later section closes it.
                currentSection.setLastPageIdx(rightPage.getPageIndex());
                currentSection.setLastPageIsLeftPage(false);
            }
        }
        return currentSection;
    }

    /**
     * Only the current name is compared, so a name that returns after another section gets a
     * second SectionDto.
     */
    private static boolean shouldAddNewSection(final SectionDto currentSection, final String pageSection) {
        return pageSection != null && (currentSection == null || !currentSection.getName().equals(pageSection));
    }

    private static SectionDto addSectionAndReturn(final Collection<SectionDto> sections, final int index,
                                                  final String section, final int pageIndex) {
        final SectionDto sectionDto = new SectionDto(section, index, pageIndex);
        sections.add(sectionDto);
        return sectionDto;
    }
}
