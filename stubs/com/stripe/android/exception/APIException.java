/* Part of the Stripe stand-in. */
package com.stripe.android.exception;

public class APIException extends StripeException {
    public APIException(String message) {
        super(message);
    }
}
