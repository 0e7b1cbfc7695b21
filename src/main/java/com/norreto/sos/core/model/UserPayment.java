/*
 * Holds the Stripe customer, card and subscription, the extra analysis count and per-service
 * credits that User inherits. The exists and is checks below look down the stripe_data chain one
 * level at a time, so any missing part gives false or null instead of throwing. apply copies newer
 * payment data onto an existing object.
 */
package com.norreto.sos.core.model;

import com.norreto.sos.core.utils.CoreUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class UserPayment {
    @SerializedName("stripe_data")
    public StripeData stripe_data;

    @SerializedName("extra_analysis")
    public int extra_analysis;

    /**
     * Gson turns the JSON object keys into Integer values, so each key must be numeric text.
     */
    @SerializedName("services_credits")
    public Map<Integer, ServiceCredit> services_credits;

    /**
     * stripe_data and extra_analysis are always overwritten, even with null or 0. services_credits
     * is replaced only when the source has a map, so an update without credits keeps the current
     * map. Requires user to be non-null.
     */
    public void apply(UserPayment user) {
        this.extra_analysis = user.extra_analysis;
        this.stripe_data = user.stripe_data;
        if(user.services_credits != null) {
            this.services_credits = user.services_credits;
        }
    }

    /**
     * True only when a customer exists with an id that is non-empty by CoreUtils.empty. The card
     * and subscription checks follow the same pattern.
     */
    public boolean existsPayCustomer() {
        return stripe_data != null && stripe_data.pay_customer != null && !CoreUtils.empty(stripe_data.pay_customer.id);
    }

    public boolean existsPayCard() {
        return stripe_data != null && stripe_data.pay_card != null && !CoreUtils.empty(stripe_data.pay_card.id);
    }

    public boolean existsPaySuscription() {
        return stripe_data != null && stripe_data.pay_subscription != null && !CoreUtils.empty(stripe_data.pay_subscription.id);
    }

    /**
     * Needs an existing subscription with a non-empty id, and cancelRenovacion must not be set.
     */
    public boolean isRenovationActived() {
        return existsPaySuscription() && !stripe_data.pay_subscription.cancelRenovacion;
    }

    /**
     * Reads the isPremium flag only. Unlike existsPaySuscription, it does not require a non-empty
     * subscription id.
     */
    public boolean isPremium() {
        return stripe_data != null && stripe_data.pay_subscription != null && stripe_data.pay_subscription.isPremium;
    }

    /**
     * Returns null unless existsPaySuscription holds, so the plan id is read only from a
     * subscription with an id.
     */
    public String getCurrentPlanId() {
        return existsPaySuscription() ? stripe_data.pay_subscription.currentPlan : null;
    }

    public static class ServiceCredit implements Serializable {
        @SerializedName("course_id")
        public String course_id;
        @SerializedName("purchase_date")
        public String purchase_date;
        @SerializedName("credit")
        public int credit;
        @SerializedName("child_lesson")
        public int child_lesson;
        @SerializedName("price_paid")
        public String price_paid;
        @SerializedName("currency")
        public String currency;
        @SerializedName("related_woo_product")
        public String related_woo_product;
        @SerializedName("expires")
        public String expires;
        @SerializedName("service_started")
        public String service_started;
        @SerializedName("service_name")
        public String service_name;
    }

    /**
     * Each part may be absent on its own, which is why every check above tests each level for
     * null.
     */
    public static class StripeData {
        public PayCustomer pay_customer;
        public PayCard pay_card;
        public PaySuscription pay_subscription;
    }

    public static class PaySuscription {
        public String id;
        public long fecha_comienzo;
        public long fecha_fin;
        /**
         * JSON keys with hyphens cannot be Java identifiers, so SerializedName maps them to
         * camelCase fields.
         */
        @SerializedName("cancel-renovacion")
        public boolean cancelRenovacion;
        @SerializedName("current-plan")
        public String currentPlan;
        @SerializedName("is_premium")
        public boolean isPremium;
        @SerializedName("interval")
        public String interval;
        @SerializedName("status")
        public boolean status;
        @SerializedName("in_trial_period")
        public boolean inTrialPeriod;

        @Override
        public String toString() {
            return "PaySuscription{" +
                    "id='" + id + '\'' +
                    ", fecha_comienzo=" + fecha_comienzo +
                    ", fecha_fin=" + fecha_fin +
                    ", cancelRenovacion=" + cancelRenovacion +
                    ", currentPlan='" + currentPlan + '\'' +
                    ", isPremium=" + isPremium +
                    '}';
        }
    }

    public static class PayCard {
        @SerializedName("id")
        public String id;
        @SerializedName("tipo")
        public String tipo;
        @SerializedName("mes")
        public String mes;
        @SerializedName("ano")
        public String ano;
        /**
         * Maps the JSON key 4ultimos, which starts with a digit, to a legal field name.
         */
        @SerializedName("4ultimos")
        public String ultimas_cifras;
        @SerializedName("three_d_secure")
        public String three_d_secure;

        @Override
        public String toString() {
            return "PayCard{" +
                    "id='" + id + '\'' +
                    ", tipo='" + tipo + '\'' +
                    ", mes='" + mes + '\'' +
                    ", ano='" + ano + '\'' +
                    ", ultimas_cifras='" + ultimas_cifras + '\'' +
                    ", three_d_secure='" + three_d_secure + '\'' +
                    '}';
        }
    }

    public static class PayCustomer {
        public String id;
        public String nombre;
        public String apellidos;
        public String email;

        @Override
        public String toString() {
            return "PayCustomer{" +
                    "id='" + id + '\'' +
                    ", nombre='" + nombre + '\'' +
                    ", apellidos='" + apellidos + '\'' +
                    ", email='" + email + '\'' +
                    '}';
        }
    }
}
