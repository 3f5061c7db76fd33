/*
 * Immutable text element with a type. A null text is stored as "", so getText never returns null.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

public class BodyElementDto {

    private final String text;
    private final String type;

    public BodyElementDto(String text, String type) {
        this.text = text == null ? "" : text;
        // Unlike text, type is kept as given, including null.
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }
}
