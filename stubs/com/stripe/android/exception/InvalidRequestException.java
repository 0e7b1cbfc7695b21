/* Part of the Stripe stand-in. */
package com.stripe.android.exception;

public class InvalidRequestException extends StripeException {
    public InvalidRequestException(String message) {
        super(message);
    }
}
