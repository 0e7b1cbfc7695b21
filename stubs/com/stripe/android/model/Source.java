/* Part of the Stripe stand-in: a source made from a card, or its 3-D Secure check. */
package com.stripe.android.model;

import java.util.Collections;
import java.util.Map;

public class Source {
    public static final String CARD = "card";
    public static final String THREE_D_SECURE = "three_d_secure";

    private final String id;
    private final String type;
    private final Map<String, Object> sourceTypeData;

    public Source(String id, String type) {
        this(id, type, Collections.emptyMap());
    }

    public Source(String id, String type, Map<String, Object> sourceTypeData) {
        this.id = id;
        this.type = type;
        this.sourceTypeData = sourceTypeData;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /** A card source's data: its "three_d_secure" says whether the card needs that check. */
    public Map<String, Object> getSourceTypeData() {
        return sourceTypeData;
    }
}
