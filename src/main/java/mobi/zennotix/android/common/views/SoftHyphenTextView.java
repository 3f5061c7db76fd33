/*
 * Re-breaks text that holds soft hyphens so it fits the view's width after each layout. onLayout
 * takes the laid-out width minus compound padding, and Hyphenator walks the text from one break
 * candidate (space, hyphen or soft hyphen) to the next, measuring with a shared TextPaint set to
 * the view's text size and typeface. Where the text up to the next candidate would be too wide, it
 * cuts at the current candidate and adds a space, or a visible hyphen plus a space, so the line
 * wraps there; other soft hyphens are removed. Text without a soft hyphen is set back unchanged.
 */
package mobi.zennotix.android.common.views;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextPaint;
import android.util.AttributeSet;

public class SoftHyphenTextView extends TextView
{
    /**
     * Measuring paint shared with Hyphenator; its size and typeface are copied from the view only
     * when a soft hyphen is present.
     */
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public SoftHyphenTextView(final Context context)
    {
        this(context, null);
    }

    public SoftHyphenTextView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SoftHyphenTextView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        this.paint.setAntiAlias(true);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        final int maxWidth = right - left - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight();
        // The current text is read as a plain String, so spans produced by setText's HTML parsing
        // are not kept when the result is set back.
        final String textToEdit = super.getText().toString();

        super.setText(hyphenate(textToEdit, maxWidth));
    }

    String hyphenate(final String textToEdit, final int maxWidthPx)
    {
        return new Hyphenator(textToEdit, maxWidthPx).hyphenate();
    }

    /**
     * An overload of setText(CharSequence), not an override; the string is parsed as HTML, and
     * null becomes an empty string.
     */
    public void setText(final String text)
    {
        super.setText(Html.fromHtml(text == null ? "" : text));
    }

    private class Hyphenator
    {

        private static final char SOFT_HYPHEN = (char) 0x00AD;
        private static final char HYPHEN = '-';
        private static final char SPACE = ' ';
        private final int maxWidth;

        /**
         * firstIndex is the current break candidate in textToEdit; secondIndex is the next
         * candidate in newText.
         */
        private int firstIndex;
        private int secondIndex;
        /**
         * Start positions for the space and hyphen searches; -1 and 0 both search from the start,
         * because indexOf treats a negative start as 0.
         */
        private int lastUsedSpaceIndex = -1;
        private int lastUsedHyphenIndex = -1;

        private String textToEdit;
        /**
         * finalText collects the lines already cut; textToEdit is the rest of the text; newText is
         * textToEdit with the candidate at firstIndex applied.
         */
        private String finalText = "";
        private String newText = "";

        public Hyphenator(final String str, final int maxWidth)
        {
            this.textToEdit = str;
            this.maxWidth = maxWidth;
        }

        public String hyphenate()
        {

            if (!(textToEdit.indexOf(SOFT_HYPHEN) == -1))
            {
                paint.setTextSize(getTextSize());
                paint.setTypeface(getTypeface());

                while (true)
                {
                    // Trace for "ab", soft hyphen, "cd ef" when "abcd" is too wide: the soft
                    // hyphen at 2 is found, newText is "abcd ef", and the space at 4 comes next.
                    // "abcd" is measured and is too wide, so "ab- " is emitted and "cd ef"
                    // remains. Its space has no later candidate, so the result is "ab- cd ef".
                    firstIndex = findBreakIndex(textToEdit, lastUsedSpaceIndex, lastUsedHyphenIndex);

                    if (firstIndex != -1)
                    { // found something
                        replaceCharactersInString();

                        // The search starts one past the last used indices so that the candidate
                        // just chosen is not found again.
                        secondIndex = findBreakIndex(newText, lastUsedSpaceIndex + 1, lastUsedHyphenIndex + 1);

                        if (secondIndex != -1)
                        {
                            applyHyphenation();
                        }
                        else
                        {
                            finalText += newText;
                            break;
                        }
                    }
                    else
                    {
                        finalText += textToEdit;
                        break;
                    }
                }
            }
            else
            {
                finalText = textToEdit;
            }
            return finalText;
        }

        private int findBreakIndex(final String str, final int fromSpaceIndex, final int fromHyphenIndex)
        {
            final int spaceIndex = str.indexOf(SPACE, fromSpaceIndex);
            final int hyphenIndex = str.indexOf(HYPHEN, fromHyphenIndex);
            // Soft hyphens are always searched from index 0 and ignore the start positions.
            final int softHyphenIndex = str.indexOf(SOFT_HYPHEN);

            return getSmallestInt(spaceIndex, hyphenIndex, softHyphenIndex);
        }

        private void replaceCharactersInString()
        {
            switch (textToEdit.charAt(firstIndex))
            {
                case (SPACE):
                    newText = textToEdit;
                    lastUsedSpaceIndex = firstIndex;
                    break;
                case (HYPHEN):
                    newText = textToEdit;
                    lastUsedHyphenIndex = firstIndex;
                    break;
                case (SOFT_HYPHEN):
                    // When the smallest candidate is a soft hyphen, it is the first one in the
                    // text, so replaceFirst removes exactly the chosen one.
                    newText = textToEdit.replaceFirst(Character.toString(SOFT_HYPHEN), "");
                    break;
                default:
                    break;
            }
        }

        private void applyHyphenation()
        {
            final float textWidth = measureTextWidth();

            if (textWidth > maxWidth)
            {
                final String charactersToAdd;

                // For a soft hyphen, newText at firstIndex holds the character after the removed
                // one, so the default branch adds a visible hyphen.
                switch (newText.charAt(firstIndex))
                {
                    case SPACE:
                        charactersToAdd = " ";
                        break;
                    default:
                        charactersToAdd = "- ";
                }

                finalText += textToEdit.substring(0, firstIndex) + charactersToAdd;
                // Skips the candidate character, which is how the soft hyphen still in textToEdit
                // is dropped. The search indices then restart at 0 in the shorter rest.
                textToEdit = textToEdit.substring(firstIndex + 1);

                lastUsedSpaceIndex = 0;
                lastUsedHyphenIndex = 0;
            }
            else
            {
                // The text fits, so newText is kept, leaving out the removed soft hyphen, and the
                // search moves on past the candidate.
                textToEdit = newText;

                switch (textToEdit.charAt(firstIndex))
                {
                    case HYPHEN:
                        lastUsedHyphenIndex++;
                        break;
                    default:
                        lastUsedSpaceIndex++;
                }
            }
        }

        private float measureTextWidth()
        {
            String textToMeasure;
            // Width of the line if it ran to the second candidate: the text before a space, the
            // text including a hyphen, or the text before a soft hyphen plus the hyphen it would
            // show. The space or hyphen position is also stored as the next search start.
            switch (newText.charAt(secondIndex))
            {
                case SPACE:
                    textToMeasure = newText.substring(0, secondIndex);
                    lastUsedSpaceIndex = secondIndex;
                    break;
                case HYPHEN:
                    textToMeasure = newText.substring(0, secondIndex + 1);
                    lastUsedHyphenIndex = secondIndex;
                    break;
                default:
                    textToMeasure = newText.substring(0, secondIndex) + "-";
                    break;
            }
            return paint.measureText(textToMeasure);
        }

        private int getSmallestInt(final int... integers)
        {
            int value = Integer.MAX_VALUE;
            for (final Integer i : integers)
            {
                if (i >= 0)
                {
                    value = Math.min(value, i);
                }
            }
            // Smallest non-negative index, or -1 when no search found a candidate.
            return value == Integer.MAX_VALUE ? -1 : value;
        }
    }
}
