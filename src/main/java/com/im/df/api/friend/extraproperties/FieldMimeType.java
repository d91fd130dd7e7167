package com.im.df.api.friend.extraproperties;

/**
 * Supported Field mime types
 *
 */
public enum FieldMimeType {

    /**
     * Structure field.
     */
    STRUCTURE("text/structure"),
    /**
     * HTML field.
     */
    HTML("text/html"),
    /**
     * RTF field.
     */
    RTF("text/rtf");

    // Field containing mimeType value
    private String value;

    /**
     * Construct a new {@code FieldMimeType} instance for the given
     * {@code value}.
     *
     * @param aValue value to create {@code FieldMimeType} from
     */
    private FieldMimeType(String aValue) {
        // The mime string is what findMimeType matches against.
        this.value = aValue;
    }

    /**
     * Returns textual representation of mime type.
     *
     * @return textual representation of mime type
     */
    @Override
    public String toString() {
        // Returns the mime string, e.g. "text/html", not the constant name.
        return this.value;
    }

    /**
     * Returns textual representation of mime type.
     *
     * @return textual representation of mime type
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns enum value for the given mime type value name.
     *
     * @param mimeName mime type value name
     * @return represented mime type or null if mime name isn't supported
     */
    public static FieldMimeType findMimeType(String mimeName) {
        // Exact, case-sensitive match; "TEXT/HTML" finds nothing. A null name returns null as
        // well.
        for (FieldMimeType mimeType : FieldMimeType.values()) {
            if (mimeType.getValue().equals(mimeName)) {
                return mimeType;
            }
        }

        return null;
    }
}
