/*
 * Shows a horizontal strip of page or article thumbnails above a strip of section buttons, and is
 * launched for a result through startForResult, which packs the elements, sections, start index,
 * type and paper id into intent extras. onCreate reads those extras back, lets the SemanticType
 * build the matching adapter, works out the starting section, then builds the element list and the
 * button list in that order. Scrolling the element list moves the highlighted button to the
 * section of the first visible item, and clickedSemanticButton does the reverse. tappedCell
 * returns the chosen item id with RESULT_OK, while a tap on the root view closes the screen
 * without setting a result.
 */
package be.pellatix.red.mobile.android.ipaper.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.constants.RequestCodes;
import be.pellatix.red.mobile.android.ipaper.dto.SectionDto;
import be.pellatix.red.mobile.android.ipaper.dto.ViewElement;
import be.pellatix.red.mobile.android.ipaper.receiver.SemanticListener;
import be.pellatix.red.mobile.android.ipaper.ui.adapters.SemanticAdapter;
import be.pellatix.red.mobile.android.ipaper.ui.adapters.SemanticArticlesViewAdapter;
import be.pellatix.red.mobile.android.ipaper.ui.adapters.SemanticButtonAdapter;
import be.pellatix.red.mobile.android.ipaper.ui.adapters.SemanticPagesViewAdapter;
import be.pellatix.red.mobile.android.ipaper.ui.comp.BaseActivity;
import be.pellatix.red.mobile.android.ipaper.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public final class SemanticActivity extends BaseActivity implements SemanticListener {

    private static final String SELECTED_INDEX = "SELECTED_INDEX";
    private static final String ELEMENTS = "ELEMENTS";
    private static final String SECTIONS = "SECTIONS";
    private static final String SEMANTIC_TYPE = "SEMANTIC_TYPE";
    private static final String PAPER_ID = "PAPER_ID";
    /**
     * Upper bound for the thumbnail height returned by getImageHeight.
     */
    private static final int MAX_HEIGHT = 400;
    /**
     * Used only in clickedSemanticButton to push a right-hand page a little further than one
     * element width.
     */
    private static final double SCROLL_MARGIN = 5.0 / 100.0; //Scroll 5%
    public static final String SELECTED_ITEM_ID = "SELECTED_ITEM_ID";

    /**
     * Each constant builds its own adapter: PAGE sizes thumbnails by imageHeight and ignores
     * paperId, while ARTICLE takes paperId and ignores imageHeight.
     */
    public enum SemanticType {
        PAGE {
            @Override
            SemanticAdapter createAdapter(SemanticActivity activity, List<ViewElement> pageViewElements, int imageHeight, long paperId) {
                return new SemanticPagesViewAdapter(activity, pageViewElements, imageHeight);
            }
        },

        ARTICLE {
            @Override
            SemanticAdapter createAdapter(SemanticActivity activity, List<ViewElement> pageViewElements, int imageHeight, long paperId) {
                return new SemanticArticlesViewAdapter(activity, pageViewElements, paperId);
            }
        };

        abstract SemanticAdapter createAdapter(SemanticActivity activity, List<ViewElement> pageViewElements, int imageHeight, long paperId);
    }

    private RecyclerView elementsRecyclerView;
    private RecyclerView buttonsRecyclerView;
    /**
     * Pixel spacing read once in onCreate and added twice to the element list height.
     */
    private int itemsOffset;
    /**
     * Section order here is the button order, so indexOf on this list gives a button position.
     */
    private List<SectionDto> sections;
    private SemanticType type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pages_semantic);
        this.configureSideTap();

        this.itemsOffset = this.getResources().getDimensionPixelSize(R.dimen.semantic_cell_item_offset);
        List<ViewElement> pageViewElements = getIntent().getParcelableArrayListExtra(ELEMENTS);
        int selectedIndex = getIntent().getIntExtra(SELECTED_INDEX, -1);
        long paperId = getIntent().getLongExtra(PAPER_ID, Constants.UNKNOWN_LONG);
        this.sections = getIntent().getParcelableArrayListExtra(SECTIONS);
        // The extra holds the enum name written by startForResult, so valueOf turns it back into
        // the same constant.
        this.type = SemanticType.valueOf(getIntent().getStringExtra(SEMANTIC_TYPE));

        SemanticAdapter adapter = this.type.createAdapter(this, pageViewElements, getImageHeight(), paperId);
        // At start no scroll has happened, so the flag is false.
        SectionDto selectedSection = adapter.getSectionForIndex(selectedIndex, sections, false);
        adapter.setSelectedSection(selectedSection);

        // initElements must run first because the scroll listener and clickedSemanticButton both
        // read elementsRecyclerView, and the listener also needs buttonsRecyclerView, which
        // initButtons sets next.
        this.initElements(adapter, selectedIndex);
        this.initButtons(this.sections, selectedSection);
    }

    @Override
    protected void onDestroy() {
        // Drops the listener that holds the adapters and both lists, so no scroll callback runs
        // once the activity is gone.
        this.elementsRecyclerView.clearOnScrollListeners();
        super.onDestroy();
    }

    private void configureSideTap() {
        View rootView = this.findViewById(R.id.semantic_root);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SemanticActivity.this.finish();
            }
        });
    }

    /**
     * Sets up the thumbnail list and attaches the listener that keeps the button strip in step
     * with it.
     */
    private void initElements(final SemanticAdapter adapter, int selectedIndexForPageId) {
        int pageNumberTextHeight = this.getResources().getDimensionPixelSize(R.dimen.semantic_cell_page_number_height);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.elementsRecyclerView = (RecyclerView) this.findViewById(R.id.elements_recycler_view);
        this.elementsRecyclerView.setLayoutManager(layoutManager);
        this.elementsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        this.elementsRecyclerView.setAdapter(adapter);
        // Height is one thumbnail plus two page number rows and two offsets, e.g. 400 + 2 × 30 + 2
        // × 8 = 476 pixels.
        this.elementsRecyclerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.getImageHeight() + (pageNumberTextHeight * 2) + (this.itemsOffset * 2)));
        this.elementsRecyclerView.scrollToPosition(selectedIndexForPageId);

        RecyclerView.OnScrollListener horizontalScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                // The left edge is zero or negative once the first item is partly scrolled off, so
                // -left is how much of it is hidden.
                int left = layoutManager.findViewByPosition(firstVisibleItemPosition).getLeft();
                int firstElementWidth = adapter.getFirstElementWidth();
                SemanticButtonAdapter buttonAdapter = (SemanticButtonAdapter) buttonsRecyclerView.getAdapter();
                SectionDto selectedSection = buttonAdapter.getSelectedSection();
                // The flag passed is true when the first visible item's left edge has moved more
                // than firstElementWidth past the start of the list.
                SectionDto sectionDto = adapter.getSectionForIndex(firstVisibleItemPosition, sections, -left > firstElementWidth);
                // Work is done only when the section changes, so ordinary scrolling within a
                // section does not rebind every button.
                if (!selectedSection.equals(sectionDto)) {
                    LinearLayoutManager buttonsLayoutManager = (LinearLayoutManager) buttonsRecyclerView.getLayoutManager();
                    // Offset 0 puts the new section's button at the left edge of the button strip.
                    buttonsLayoutManager.scrollToPositionWithOffset(sections.indexOf(sectionDto), 0);
                    buttonAdapter.setSelectedSection(sectionDto);
                    // A full rebind is used so both the old and the new button redraw their
                    // highlight.
                    buttonAdapter.notifyDataSetChanged();
                    adapter.setSelectedSection(sectionDto);
                }
            }
        };

        this.elementsRecyclerView.addOnScrollListener(horizontalScrollListener);
    }

    private void initButtons(List<SectionDto> sections, SectionDto selectedSection) {
        this.buttonsRecyclerView = (RecyclerView) this.findViewById(R.id.buttons_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.buttonsRecyclerView.setLayoutManager(layoutManager);
        this.buttonsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        this.buttonsRecyclerView.setAdapter(new SemanticButtonAdapter(sections, selectedSection, this));
        // Puts the starting section's button at the left edge, matching what the scroll listener
        // does later.
        int activeButtonIndex = sections.indexOf(selectedSection);
        layoutManager.scrollToPositionWithOffset(activeButtonIndex, 0);
    }

    private int getImageHeight() {
        Display display = ScreenUtil.getDisplay(this);
        // Takes the smaller screen side and caps it at MAX_HEIGHT, e.g. a 1080 × 1920 screen gives
        // 400 and a 360 × 640 screen gives 360.
        return Math.min(MAX_HEIGHT, Math.min(ScreenUtil.getCurrentWidth(display), ScreenUtil.getCurrentHeight(display)));
    }

    public static void startForResult(Activity activity, ArrayList<ViewElement> viewElements, ArrayList<SectionDto> sections, int selectedIndex, SemanticType type, long paperId) {
        Intent intent = new Intent(activity, SemanticActivity.class);
        intent.putParcelableArrayListExtra(ELEMENTS, viewElements);
        intent.putParcelableArrayListExtra(SECTIONS, sections);
        intent.putExtra(SELECTED_INDEX, selectedIndex);
        // Stored as the enum name so onCreate can rebuild it with valueOf.
        intent.putExtra(SEMANTIC_TYPE, type.toString());
        intent.putExtra(PAPER_ID, paperId);
        activity.startActivityForResult(intent, RequestCodes.SEMANTIC_RESULT);
    }

    @Override
    public void clickedSemanticButton(SectionDto section, boolean selectRightPage) {
        // Only makes the tapped button visible; the button adapter's selection is not changed here
        // and is left to the element list's scroll listener.
        this.buttonsRecyclerView.scrollToPosition(this.sections.indexOf(section));
        SemanticAdapter adapter = (SemanticAdapter) this.elementsRecyclerView.getAdapter();
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.elementsRecyclerView.getLayoutManager();
        int offset = 0;
        if (type == SemanticType.PAGE && selectRightPage) {
            int firstElementWidth = adapter.getFirstElementWidth();
            // The shift applies only to PAGE when the right page is wanted, e.g. a first element
            // width of 200 gives (int)(-200 × 1.05) = -210, so the left page and 5% more go past
            // the left edge.
            offset = (int) (-firstElementWidth * (1 + SCROLL_MARGIN));
        }
        layoutManager.scrollToPositionWithOffset(adapter.getFirstIndexForSection(section), offset);
        adapter.setSelectedSection(section);
    }

    /**
     * Returns the item id under SELECTED_ITEM_ID so the caller can read it in onActivityResult for
     * SEMANTIC_RESULT.
     */
    public void tappedCell(long itemId) {
        Intent returningIntent = new Intent();
        returningIntent.putExtra(SELECTED_ITEM_ID, itemId);
        setResult(RESULT_OK, returningIntent);
        finish();
    }
}
