/* Part of the Stripe stand-in: what a source is made of. */
package com.stripe.android.model;

public class SourceParams {
    public final String number;
    public final int expMonth;
    public final int expYear;
    public final String cvc;
    public final String cardSource;

    private SourceParams(String number, int expMonth, int expYear, String cvc, String cardSource) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
        this.cardSource = cardSource;
    }

    public static SourceParams createCardParams(Card card) {
        return new SourceParams(card.number, card.expMonth, card.expYear, card.cvc, null);
    }

    /**
     * This stub ignores amount, currency and returnUrl; Stripe's version puts all three in the
     * source's params.
     */
    public static SourceParams createThreeDSecureParams(long amount, String currency, String returnUrl, String cardSource) {
        return new SourceParams(null, 0, 0, null, cardSource);
    }
}
