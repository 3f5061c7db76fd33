package be.pellatix.red.mobile.android.ipaper.ui.adapters;

import android.support.v7.widget.RecyclerView;

import be.pellatix.red.mobile.android.ipaper.dto.SectionDto;

/**
 * Base for RecyclerView adapters that map between item positions and sections and remember the
 * selected section.
 */
public abstract class SemanticAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    /**
     * Null until setSelectedSection is called. Subclasses pass it on as is.
     */
    private SectionDto selectedSection;

    public void setSelectedSection(final SectionDto currentSection) {
        selectedSection = currentSection;
    }

    public SectionDto getSelectedSection() {
        return selectedSection;
    }

    /**
     * Pixel width of the first item as the subclass lays it out.
     */
    public abstract int getFirstElementWidth();

    /**
     * Gets the index that belongs to the first page of the section.
     *
     * @param section The {@link SectionDto} you want the index for.
     * @return The index
     */
    public abstract int getFirstIndexForSection(SectionDto section);

    /**
     * Gets the matching section for the given index.
     *
     * @param index                     Page number
     * @param sections                  A list of all available sections
     * @param isRightPageOfSpreadBooked A flag to indicate you booked the right page.
     * @return The section for the given index.
     */
    public abstract SectionDto getSectionForIndex(int index, Iterable<SectionDto> sections, boolean isRightPageOfSpreadBooked);
}
