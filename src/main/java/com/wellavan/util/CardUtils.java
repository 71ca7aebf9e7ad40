/*
 * Names a card brand from its leading digits and validates the number by the length that brand
 * needs and by a Luhn sum. isValidCardNumber picks that length by matching the brand string
 * returned by getPossibleCardType, so the two sets of strings must stay identical. Spaces and
 * hyphens are removed before either check.
 */
package com.wellavan.util;

/**
 * Card brand from the leading digits, and number validation by length and Luhn checksum.
 */
public final class CardUtils {

    private CardUtils() {
    }

    /**
     * Spaces and hyphens are ignored. Gives "Unknown" when no brand matches.
     */
    public static String getPossibleCardType(String cardNumber) {
        // Null input stays null and fails the check, so null, empty or non-digit input gives
        // "Unknown".
        final String digits = StripeTextUtils.removeSpacesAndHyphens(cardNumber);
        if (digits == null || !ModelUtils.isWholePositiveNumber(digits)) {
            return "Unknown";
        }
        // The first matching prefix decides the brand, and none of the prefixes here overlap one
        // another.
        if (digits.startsWith("34") || digits.startsWith("37")) {
            return "American Express";
        }
        if (startsWithAny(digits, "60", "62", "64", "65")) {
            return "Discover";
        }
        if (digits.startsWith("35")) {
            return "JCB";
        }
        if (startsWithAny(digits, "300", "301", "302", "303", "304", "305", "309", "36", "38", "39")) {
            return "Diners Club";
        }
        if (digits.startsWith("4")) {
            return "Visa";
        }
        if (isMasterCard(digits)) {
            return "MasterCard";
        }
        return "Unknown";
    }

    /**
     * American Express needs 15 digits, Diners Club 14 and other known brands 16. Unknown brands
     * are invalid.
     */
    public static boolean isValidCardNumber(String cardNumber) {
        final String digits = StripeTextUtils.removeSpacesAndHyphens(cardNumber);
        final String brand = getPossibleCardType(digits);
        final int length;
        // Null input lands here as "Unknown", so digits.length() below never sees null.
        if ("Unknown".equals(brand)) {
            return false;
        } else if ("American Express".equals(brand)) {
            length = 15;
        } else if ("Diners Club".equals(brand)) {
            length = 14;
        } else {
            length = 16;
        }
        // For example, "4111 1111 1111 1111" strips to 16 digits of Visa and its Luhn sum is 30,
        // so it is valid.
        return digits.length() == length && passesLuhnCheck(digits);
    }

    private static boolean isMasterCard(String digits) {
        // Matches 51 to 55 by the second character.
        if (digits.length() >= 2 && digits.charAt(0) == '5' && digits.charAt(1) >= '1' && digits.charAt(1) <= '5') {
            return true;
        }
        if (digits.length() >= 4) {
            // The earlier check makes digits all 0-9, so parsing cannot fail; for example,
            // "2221..." gives 2221, which is in range.
            final int prefix = Integer.parseInt(digits.substring(0, 4));
            return prefix >= 2221 && prefix <= 2720;
        }
        return false;
    }

    private static boolean startsWithAny(String digits, String... prefixes) {
        for (String prefix : prefixes) {
            if (digits.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Doubles every second digit from the right; the sum must be a multiple of 10.
     */
    private static boolean passesLuhnCheck(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            // i counts from the right, so odd i picks every second digit starting with the
            // second-to-last.
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    // Subtracting 9 equals adding the product's two digits, so 7 doubled to 14
                    // becomes 5.
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
