package com.obrovio.data.services;

/**
 * Typed identifier (int, long or string) of applications, versions, entities, fields and layouts.
 * The value is kept in a field of its own type so that Gson restores it with the same type ("12"
 * stays "12", never "12.0"). In XML it is written as the plain value text.
 */
public class Identifier {

    private Integer mInt;
    private Long mLong;
    private String mString;

    private Identifier() {
    }

    public static Identifier Int(int value) {
        Identifier identifier = new Identifier();
        identifier.mInt = value;
        return identifier;
    }

    public static Identifier Long(long value) {
        Identifier identifier = new Identifier();
        identifier.mLong = value;
        return identifier;
    }

    /**
     * Reads the XML text of an identifier: a number that fits an int gives an Int identifier, a
     * larger one a Long identifier, anything else a string identifier. Null gives null.
     */
    public static Identifier parse(String text) {
        if (text == null) {
            return null;
        }
        Identifier identifier = new Identifier();
        String value = text.trim();
        try {
            // Parsed from the trimmed text: " 12" gives Int 12 and "3000000000" gives Long. "12.0"
            // and "abc" fail to parse and stay strings.
            long number = java.lang.Long.parseLong(value);
            // Only values outside the int range become Long, so a number read back keeps the
            // narrowest type.
            if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                identifier.mInt = (int) number;
            } else {
                identifier.mLong = number;
            }
        } catch (NumberFormatException e) {
            identifier.mString = text;
        }
        return identifier;
    }

    /**
     * @return the value boxed as Integer, Long or String, or null when no value is held
     */
    public Object getValue() {
        // The factories and parse each set exactly one field, so the order of these checks does
        // not change the result for their identifiers.
        if (mInt != null) {
            return mInt;
        }
        if (mLong != null) {
            return mLong;
        }
        return mString;
    }

    /**
     * @return the value as a long; a string value must be numeric (NumberFormatException otherwise)
     */
    public long getLong() {
        if (mInt != null) {
            return mInt;
        }
        if (mLong != null) {
            return mLong;
        }
        return java.lang.Long.parseLong(mString);
    }

    /**
     * @return the value as text, or null when no value is held
     */
    public String getString() {
        Object value = getValue();
        return value != null ? value.toString() : null;
    }

    @Override
    public String toString() {
        return getString();
    }
}
