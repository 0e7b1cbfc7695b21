/* Part of the Stripe stand-in. */
package com.stripe.android.exception;

public class AuthenticationException extends StripeException {
    public AuthenticationException(String message) {
        super(message);
    }
}
