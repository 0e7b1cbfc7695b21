/* Part of the Stripe stand-in. */
package com.stripe.android.exception;

public class APIConnectionException extends StripeException {
    public APIConnectionException(String message) {
        super(message);
    }
}
