/* Part of the Stripe stand-in: a source made from a card, or its 3-D Secure check. */
package com.stripe.android.model;

public class Source {
    public static final String CARD = "card";
    public static final String THREE_D_SECURE = "three_d_secure";

    private final String id;
    private final String type;

    public Source(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
