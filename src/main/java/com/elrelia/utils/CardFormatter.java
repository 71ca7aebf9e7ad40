/*
 * Reformats card numbers and expiry dates as the user types, and returns the new text together
 * with where the caret should land. Each formatter strips its separators, maps the caret into the
 * stripped text by subtracting the separators before it, then reinserts separators and moves the
 * caret past each one inserted ahead of it.
 */
package com.elrelia.utils;

import com.wellavan.util.CardUtils;

import java.util.Arrays;

public final class CardFormatter {

    private CardFormatter() {

    }

    /**
     * Holds the formatted text and caret index; equality and hash cover both fields.
     */
    public static class CardResult {
        String formattedString;
        int caretPosition;

        public CardResult(String formattedString, int caretPosition) {
            this.formattedString = formattedString;
            this.caretPosition = caretPosition;
        }

        public String getFormattedString() {
            return formattedString;
        }

        public int getCaretPosition() {
            return caretPosition;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CardResult that = (CardResult) o;

            if (caretPosition != that.caretPosition) return false;
            return formattedString.equals(that.formattedString);

        }

        @Override
        public int hashCode() {
            int result = formattedString.hashCode();
            result = 31 * result + caretPosition;
            return result;
        }
    }

    /**
     * The caret must lie within 0..input.length(), because the text before it is taken with
     * substring.
     */
    public static CardResult formatCardNumber(String input, int caret) {
        String numberFiltered = input.replaceAll(" ", "");

        String stringToCareFormat = input.substring(0, caret);
        int originCaretBeforeFormatting = caret - countOccurrences(stringToCareFormat, ' ');

        String cardType = CardUtils.getPossibleCardType(input);

        // Spaces go after the 4th, 8th and 12th digits, or after the 4th and 10th when CardUtils
        // reports American Express.
        int[] spacePosition = {4, 8, 12};

        if ("American Express".equals(cardType)) {
            spacePosition = new int[]{4, 10};
        }

        String formattedString = insertChars(numberFiltered, ' ', spacePosition).trim();

        // For "41111" with caret 5, the group boundary at 4 lies before the caret, so the caret
        // moves to 6 in "4111 1"; a caret at 4 stays before the space.
        int caretFormatted = shiftCaretForFormatting(originCaretBeforeFormatting, spacePosition);

        // Caps the caret at the formatted length so it never points past the text.
        caretFormatted = Math.min(caretFormatted, formattedString.length());

        return new CardResult(formattedString, caretFormatted);
    }

    public static CardResult formatExpiryDate(String input, int caret) {
        String expiryDateFiltered = input.replaceAll("/", "");

        String stringToCareFormat = input.substring(0, caret);
        int originCaretBeforeFormatting = caret - countOccurrences(stringToCareFormat, '/');

        String formattedString = expiryDateFiltered;

        if (formattedString.length() >= 2) {
            formattedString = formattedString.substring(0, 2) + "/" + formattedString.substring(2);
        }

        int caretFormatted = originCaretBeforeFormatting;

        // For "1225" with caret 3, the text becomes "12/25" and the caret 4, so it stays after the
        // same digit.
        if (caretFormatted >= 2) {
            caretFormatted++;
        }

        return new CardResult(formattedString, caretFormatted);
    }

    /**
     * Adds one for each position strictly below the caret, so a caret exactly on a group boundary
     * stays in front of the new separator.
     */
    private static int shiftCaretForFormatting(int caret, int[] characterPositions) {
        int shiftedCaret = caret;
        final int insertions = characterPositions.length;
        for (int i = 0; i < insertions; i++) {
            if ((characterPositions[i] < caret)) {
                shiftedCaret++;
            }
        }

        return shiftedCaret;
    }

    /**
     * Copies the text in chunks that end at each sorted position and follows each chunk with c.
     */
    private static String insertChars(String baseString, char c, int... positions) {

        if (positions.length == 0) {
            return baseString;
        }

        // Sorts the caller's array in place.
        Arrays.sort(positions);

        StringBuilder sb = new StringBuilder();

        int i = 0;
        while (i < positions.length) {
            int startIndex;
            if (i == 0) {
                startIndex = 0;
            } else {
                startIndex = positions[i - 1];
            }

            int elementLength = Math.min(positions[i], baseString.length());

            // Stops once a position starts past the text; a position equal to the length still
            // appends c, which the final trim removes.
            if (startIndex > baseString.length()) {
                break;
            }

            String characters = baseString.subSequence(startIndex, elementLength).toString();
            sb.append(characters);
            sb.append(c);

            i++;
        }

        // Appends the digits beyond the last position, for example the 17th onward with the
        // default groups.
        if (positions[positions.length - 1] < baseString.length()) {
            sb.append(baseString.subSequence(positions[positions.length - 1],
                    baseString.length()).toString());
        }

        return sb.toString().trim();
    }


    private static int countOccurrences(String s, char c) {
        int count = 0;

        for (char a : s.toCharArray()) {
            if (a == c) {
                count++;
            }
        }
        return count;
    }
}
