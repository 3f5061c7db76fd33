/*
 * Binds ViewElement entries to article cells in a RecyclerView and maps between list positions and
 * paper sections. Each holder gets the activity and paper id when it is created. On bind it
 * receives the article, its position, the whole list and the section currently selected in
 * SemanticAdapter. The section lookups cast every element they touch to ArticleDto, so for them
 * the list must hold only articles, ordered by page index.
 */
package be.pellatix.red.mobile.android.ipaper.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.dto.ArticleDto;
import be.pellatix.red.mobile.android.ipaper.dto.SectionDto;
import be.pellatix.red.mobile.android.ipaper.dto.ViewElement;
import be.pellatix.red.mobile.android.ipaper.ui.SemanticActivity;
import be.pellatix.red.mobile.android.ipaper.ui.viewholders.SemanticArticlesViewHolder;
import be.pellatix.red.mobile.android.ipaper.util.SemanticUtil;

import java.util.List;

public class SemanticArticlesViewAdapter extends SemanticAdapter<SemanticArticlesViewHolder> {
    private final SemanticActivity activity;
    private final List<ViewElement> articles;
    private final long paperId;

    public SemanticArticlesViewAdapter(final SemanticActivity activity, final List<ViewElement> articles, final long paperId) {
        this.activity = activity;
        this.articles = articles;
        this.paperId = paperId;
    }

    @Override
    public SemanticArticlesViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View layout = LayoutInflater.from(activity).inflate(R.layout.articles_semantic_cell, parent, false);
        return new SemanticArticlesViewHolder(layout, activity, paperId);
    }

    @Override
    public void onBindViewHolder(final SemanticArticlesViewHolder holder, final int position) {
        final ViewElement viewElement = articles.get(position);
        // Elements that are not ArticleDto leave the holder unbound, so it keeps whatever it
        // showed before.
        if (viewElement instanceof ArticleDto) {
            final ArticleDto articleDto = (ArticleDto) viewElement;
            holder.bindArticle(articleDto, position, articles, getSelectedSection());
        }
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public int getFirstElementWidth() {
        return activity.getResources().getDimensionPixelSize(R.dimen.semantic_article_cell_width);
    }

    @Override
    public int getFirstIndexForSection(final SectionDto section) {
        // A linear scan returns the first article whose page index is at or past the section's
        // first page. Example: articles on pages 0, 2 and 5 with a section starting at page 3 give
        // index 2.
        for (int index = 0; index < articles.size(); index++) {
            final ArticleDto article = (ArticleDto) articles.get(index);
            if (article.getPageIndex() >= section.getFirstPageIdx()) {
                return index;
            }
        }

        // If there is no article for the given section, return the first one.
        return 0;
    }

    @Override
    public SectionDto getSectionForIndex(final int index, final Iterable<SectionDto> sections, final boolean isRightPageOfSpreadBooked) {
        // The section is found from the article's page index alone; isRightPageOfSpreadBooked
        // plays no part here.
        final ArticleDto dto = (ArticleDto) articles.get(index);
        return SemanticUtil.sectionForIndex(dto.getPageIndex(), sections);
    }
}
