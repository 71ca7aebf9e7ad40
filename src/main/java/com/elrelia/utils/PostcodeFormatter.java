package com.elrelia.utils;

public class PostcodeFormatter {

    /**
     * Strips all non-digit characters and returns just the numbers, up to but no more
     * than maxDigitCount.
     */
    public static String formatPostcodeNumbers(String number, int maxDigitCount) {
        return formatPostcodeNumbersWithSeparator(number, maxDigitCount, null);
    }

    /**
     * Strips all non-digit characters and separates the digits with the separator provided
     * as a parameter, up to but no more than maxDigitCount.
     */
    public static String formatPostcodeNumbersWithSeparator(String number,
                                                            int maxDigitCount,
                                                            final Separator separator) {
        // A null number or a negative limit yields null rather than an exception.
        if (number == null || maxDigitCount < 0) {
            return null;
        }

        // This won't work if non-ASCII digits ever become important. There are unicode
        // characters for other languages and symbols for digits, this would need to be
        // updated to read those.
        String cleanNumber = number.replaceAll("\\D", "");

        // Cut the number if it's longer than maxDigitCount.
        cleanNumber =
                cleanNumber.substring(0, Math.min(cleanNumber.length(), maxDigitCount));

        // Separator checks run only when a separator is given, and only after the digits are cut
        // to the limit.
        if (separator == null) {
            return cleanNumber;
        } else if (Character.isDigit(separator.getCharacter())) {
            throw new IllegalArgumentException("Cannot use a digit as a separator");
        } else if (separator.getIndex() >= maxDigitCount || separator.getIndex() <= 0) {
            // Index must be in 1..maxDigitCount-1 so digits can sit on both sides. With
            // maxDigitCount 0 or 1, any separator throws.
            throw new IndexOutOfBoundsException("separator index must be between 0 and "
                    + maxDigitCount + ", was " + separator.getIndex());
        }

        // Put in the masking separator.
        if (cleanNumber.length() > separator.getIndex()) {
            // With maxDigitCount 6, index 3 and '-', "AB12 345" gives "123-45". Exactly three
            // digits give "123" with no separator.
            cleanNumber = cleanNumber.substring(0, separator.getIndex())
                    + separator.getCharacter()
                    + cleanNumber.substring(separator.getIndex());
        }

        return cleanNumber;
    }

    /**
     * Given a separator character and a specific index, the {@link PostcodeFormatter}
     * will return a string with the character placed just before the index.
     */
    public static class Separator {
        private final char character;
        private final int index;

        public Separator(char character, int index) {
            this.character = character;
            this.index = index;
        }

        public char getCharacter() {
            return character;
        }

        public int getIndex() {
            return index;
        }
    }
}
