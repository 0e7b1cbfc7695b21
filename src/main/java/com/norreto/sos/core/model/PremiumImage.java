/*
 * Holds premium promo images and a list of call-to-action entries. Each entry is chosen by
 * comparing a user's age against a text condition such as ">=18".
 */
package com.norreto.sos.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public class PremiumImage {

    @SerializedName("main_promo")
    public String mainPromo;

    @SerializedName("premium_active")
    public String premiumActive;

    @SerializedName("go_premium_call_to_action")
    public List<GoPremiumAction> go_premium_actions;

    /**
     * Returns the first entry in list order whose condition matches, or null. Requires
     * go_premium_actions to be non-null. ">=" and "<=" are tested before "=" because both contain
     * "=". With ">=18" and pAge 20, removing ">=" leaves "18", and 20 >= 18 matches. A condition
     * left with spaces or other text makes Integer.parseInt throw NumberFormatException.
     */
    public GoPremiumAction getGoPremiumAction(int pAge) {
        for (GoPremiumAction goPremiumAction : go_premium_actions) {
            if(goPremiumAction.age_condition.contains(">=")) {
                int age = Integer.parseInt(goPremiumAction.age_condition.replace(">=", ""));
                if(pAge >= age) {
                    return goPremiumAction;
                }
            } else if(goPremiumAction.age_condition.contains("<=")) {
                int age = Integer.parseInt(goPremiumAction.age_condition.replace("<=", ""));
                if(pAge <= age) {
                    return goPremiumAction;
                }
            } else if(goPremiumAction.age_condition.contains("=")) {
                int age = Integer.parseInt(goPremiumAction.age_condition.replace("=", ""));
                if(pAge == age) {
                    return goPremiumAction;
                }
            }
        }
        return null;
    }

    public static class GoPremiumAction {
        @SerializedName("image_link")
        public String image_link;

        @SerializedName("event_name_to_trace")
        public String event_name_to_trace;

        @SerializedName("age_condition")
        public String age_condition;

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof GoPremiumAction)) {
                return false;
            }
            GoPremiumAction other = (GoPremiumAction) obj;
            return Objects.equals(image_link, other.image_link)
                    && Objects.equals(event_name_to_trace, other.event_name_to_trace)
                    && Objects.equals(age_condition, other.age_condition);
        }
    }

}
