/* Part of the Stripe stand-in: a card that can't be read. */
package com.stripe.android.exception;

public class CardException extends StripeException {
    private final String code;

    public CardException(String message, String code) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
