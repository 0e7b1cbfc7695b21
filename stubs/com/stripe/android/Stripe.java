/*
 * Stand-in for Stripe's client (a billing service, not served by a registry): it makes a source
 * of the card it is given, on this machine, and refuses a card it can't read. A card source's id
 * reads src_<brand>_<last4>_<month>_<year>, as the backend stand-in reads it. As in Stripe's test
 * mode, the card 4000000000003063 requires 3-D Secure; the stand-in's 3-D Secure source needs no
 * redirect page.
 */
package com.stripe.android;

import android.content.Context;

import com.stripe.android.exception.APIConnectionException;
import com.stripe.android.exception.APIException;
import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.exception.CardException;
import com.stripe.android.exception.InvalidRequestException;
import com.stripe.android.model.Source;
import com.stripe.android.model.SourceParams;

import java.util.Calendar;
import java.util.Collections;

public class Stripe {
    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public Source createSourceSynchronous(SourceParams params) throws AuthenticationException,
            InvalidRequestException, APIConnectionException, CardException, APIException {
        // Any non-empty key is accepted here, whereas Stripe's API refuses a key it does not know
        // with an authentication error.
        if (publishableKey == null || publishableKey.isEmpty()) {
            throw new AuthenticationException("No publishable key");
        }
        if (params.cardSource != null) {
            return new Source("src3ds_" + params.cardSource, Source.THREE_D_SECURE);
        }
        String number = params.number.replace(" ", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            throw new CardException("Your card number is incorrect.", "incorrect_number");
        }
        Calendar now = Calendar.getInstance();
        int year = params.expYear < 100 ? 2000 + params.expYear : params.expYear;
        if (params.expMonth < 1 || params.expMonth > 12 || year < now.get(Calendar.YEAR)
                || (year == now.get(Calendar.YEAR) && params.expMonth < now.get(Calendar.MONTH) + 1)) {
            throw new CardException("Your card's expiration date is incorrect.", "invalid_expiry");
        }
        if (params.cvc == null || !params.cvc.matches("\\d{3,4}")) {
            throw new CardException("Your card's security code is incorrect.", "incorrect_cvc");
        }
        return new Source("src_" + brand(number) + "_" + number.substring(number.length() - 4) + "_"
                + params.expMonth + "_" + year, Source.CARD, Collections.singletonMap("three_d_secure",
                number.equals("4000000000003063") ? "required" : "optional"));
    }

    private static boolean luhn(String number) {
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

    private static String brand(String number) {
        if (number.startsWith("4")) return "Visa";
        if (number.matches("5[1-5].*")) return "MasterCard";
        if (number.matches("3[47].*")) return "American Express";
        if (number.startsWith("6011") || number.startsWith("65")) return "Discover";
        if (number.startsWith("35")) return "JCB";
        if (number.matches("3(0[0-5]|[68]).*")) return "Diners Club";
        return "Unknown";
    }
}
