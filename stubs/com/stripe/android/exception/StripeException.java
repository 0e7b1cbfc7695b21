/* Part of the Stripe stand-in: what the client refuses. */
package com.stripe.android.exception;

public abstract class StripeException extends Exception {
    StripeException(String message) {
        super(message);
    }
}
