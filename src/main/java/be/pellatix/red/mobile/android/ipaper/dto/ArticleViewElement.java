/*
 * Adds a tapped-open tracking hook to a view element.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

public interface ArticleViewElement extends ViewElement {

    public void trackOpenedByTapping();
}
