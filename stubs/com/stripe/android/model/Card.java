/* Part of the Stripe stand-in: a card as the form reads it. */
package com.stripe.android.model;

public class Card {
    final String number;
    final int expMonth;
    final int expYear;
    final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? "" : number;
        this.expMonth = expMonth == null ? 0 : expMonth;
        this.expYear = expYear == null ? 0 : expYear;
        this.cvc = cvc;
    }
}
