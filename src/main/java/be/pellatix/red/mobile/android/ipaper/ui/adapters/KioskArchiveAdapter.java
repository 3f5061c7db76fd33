/*
 * Feeds a list of KioskArchivePaper objects to an AdapterView, showing each one in a
 * KioskArchiveElement view. The list reference is kept as given and setPapers only replaces it, so
 * a swap is seen once the view asks for counts, items or rows again. getCount, getItem and
 * getItemId all read whichever list is current.
 */
package be.pellatix.red.mobile.android.ipaper.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import be.pellatix.red.mobile.android.ipaper.dto.KioskArchivePaper;
import be.pellatix.red.mobile.android.ipaper.ui.views.KioskArchiveElement;

import java.util.List;

public final class KioskArchiveAdapter extends BaseAdapter {
    private final Context mContext;
    private List<KioskArchivePaper> papers;

    public KioskArchiveAdapter(final Context c, final List<KioskArchivePaper> papers) {
        mContext = c;
        this.papers = papers;
    }

    public void setPapers(final List<KioskArchivePaper> papers) {
        this.papers = papers;
    }

    public List<KioskArchivePaper> getPapers() {
        return papers;
    }

    @Override
    public int getCount() {
        return papers.size();
    }

    @Override
    public Object getItem(final int i) {
        return papers.get(i);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(final int i) {
        // Item ids are the papers' own ids, which is what lets hasStableIds report true; two
        // papers sharing an id would also share an item id.
        return papers.get(i).getPaperId();
    }

    @Override
    public View getView(final int i, final View view, final ViewGroup viewGroup) {
        final KioskArchiveElement kioskArchiveElement;
        // A null view or one of another type gets a fresh element, so a recycled row is only
        // reused when it is already a KioskArchiveElement.
        if (view != null && view instanceof KioskArchiveElement) {
            kioskArchiveElement = (KioskArchiveElement) view;
        } else {
            kioskArchiveElement = new KioskArchiveElement(mContext);
        }
        kioskArchiveElement.setPaper(papers.get(i));
        return kioskArchiveElement;
    }
}
