/*
 * Shows one button per section in a RecyclerView and keeps at most one of them in the selected
 * state. A tap marks that button, records its section and tells the SemanticListener, passing
 * whether the preceding section ends on a left page. On each bind, selectedSection decides how the
 * button looks, while selectedButton remembers which view to unselect next. setSelectedSection
 * only changes the field, so the buttons follow once they are bound again.
 */
package be.pellatix.red.mobile.android.ipaper.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.dto.SectionDto;
import be.pellatix.red.mobile.android.ipaper.receiver.SemanticListener;

import java.util.List;

public class SemanticButtonAdapter extends RecyclerView.Adapter {
    private final List<SectionDto> sections;
    private final SemanticListener semanticListener;
    /**
     * This is the last button put in the selected state. It is a view reference, so after
     * recycling it may show a different section.
     */
    private Button selectedButton;
    private SectionDto selectedSection;


    public SemanticButtonAdapter(final List<SectionDto> sections, final SectionDto selectedSection, final SemanticListener semanticListener) {
        this.sections = sections;
        this.semanticListener = semanticListener;
        this.selectedSection = selectedSection;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The view is inflated with no parent, so the layout attributes on the root of
        // semantic_button are not applied by the inflater.
        return new SemanticButtonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.semantic_button, null));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Button button = (Button) holder.itemView.findViewById(R.id.button);
        final SectionDto section = sections.get(position);
        button.setText(section.getName());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                selectButton(button, section);
                // Position minus one is the section before the tapped one. For the first button it
                // is -1 and the flag is false. Example: tapping button 3 passes true when section
                // 2 has its last page on the left.
                semanticListener.clickedSemanticButton(section, getSelectRightPage(holder.getAdapterPosition() - 1));
            }

            private boolean getSelectRightPage(final int position) {
                return position >= 0 && sections.get(position).getLastPageIsLeftPage();
            }
        });
        // Binding the selected section runs selectButton again, which unselects the previous
        // button and adopts this view. SectionDto.equals decides the match, and selectedSection
        // must not be null here.
        if (selectedSection.equals(section)) {
            selectButton(button, section);
        } else {
            button.setSelected(false);
        }
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    private void selectButton(final Button button, final SectionDto section) {
        if (selectedButton != null) {
            selectedButton.setSelected(false);
        }
        selectedButton = button;
        selectedSection = section;
        button.setSelected(true);
    }

    public void setSelectedSection(final SectionDto section) {
        // No need to actually select a button, this is already done by onBind calls
        selectedSection = section;
    }

    public SectionDto getSelectedSection() {
        return selectedSection;
    }

    private static class SemanticButtonViewHolder extends RecyclerView.ViewHolder {

        private SemanticButtonViewHolder(final View itemView) {
            super(itemView);
        }
    }
}
