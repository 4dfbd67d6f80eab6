// Stand-in for the app's fork of the Braintree card-form library (not served by a registry): card brands,
// detected from the number's prefix (IIN ranges), with their number lengths and CVV length.
package com.braintreepayments.cardform.utils;

import java.util.regex.Pattern;

public enum CardType {

    VISA("^4", 13, 19, 3),
    MASTERCARD("^(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720)", 16, 16, 3),
    DISCOVER("^(6011|65|64[4-9])", 16, 19, 3),
    AMEX("^3[47]", 15, 15, 4),
    DINERS_CLUB("^(30[0-5]|309|36|38|39)", 14, 19, 3),
    JCB("^35(2[89]|[3-8])", 16, 19, 3),
    MAESTRO("^(5[06-9]|6[37])", 12, 19, 3),
    UNIONPAY("^62", 16, 19, 3),
    UNKNOWN(null, 12, 19, 3),
    EMPTY(null, 0, 0, 3);

    private final Pattern prefix;
    private final int minLength;
    private final int maxLength;
    private final int cvvLength;

    CardType(String prefix, int minLength, int maxLength, int cvvLength) {
        this.prefix = prefix == null ? null : Pattern.compile(prefix);
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.cvvLength = cvvLength;
    }

    public static CardType forCardNumber(String number) {
        if (number == null || number.isEmpty()) {
            return EMPTY;
        }
        for (CardType type : values()) {
            if (type.prefix != null && type.prefix.matcher(number).find()) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /** Known brand, a length of that brand and a good Luhn check digit. */
    public boolean validate(String number) {
        if (prefix == null || number.length() < minLength || number.length() > maxLength
                || !number.matches("[0-9]+")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public int getSecurityCodeLength() {
        return cvvLength;
    }
}
