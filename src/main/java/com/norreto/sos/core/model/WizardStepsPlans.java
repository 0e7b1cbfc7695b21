/*
 * Carries what the subscription wizard shows: the available plans and default plan id, course
 * products, paginator pages, the premium image and invoices grouped by key. The lookups walk these
 * lists in order and return the first match or null. Lists left null by the server make the loops
 * throw.
 */
package com.norreto.sos.core.model;

import com.norreto.sos.core.utils.CoreUtils;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class WizardStepsPlans {

    @SerializedName("default_plan_id")
    public String defaultPlanId;

    @SerializedName("available_plans") // Listado de planes a mostrar en el wizard
    public List<TipoSuscripcion> availablePlans = null;

    @SerializedName("product_list")
    public List<Product> product_list;

    @SerializedName("subscription_paginator")
    public List<SubscriptionPaginator> subscriptionPaginator = null;

    @SerializedName("premium_image")
    public PremiumImage premiumImage;

    @SerializedName("invoices_list")
    public Map<String, List<Payment>> invoices_list;

    /**
     * Requires availablePlans to be non-null. Calls equals on each plan's id, so a plan with a
     * null id throws. A null defaultPlanId simply matches nothing.
     */
    public TipoSuscripcion getDefaultPlan() {
        for (TipoSuscripcion tipoSuscripcion : availablePlans) {
            if(tipoSuscripcion.id_suscripcion_stripe.equals(defaultPlanId)) {
                return tipoSuscripcion;
            }
        }
        return null;
    }

    /**
     * An empty planId returns null at once. Because planId is the receiver of equals, plans with
     * null ids are passed over.
     */
    public TipoSuscripcion findPlan(String planId) {
        if(CoreUtils.empty(planId)) {
            return null;
        }
        for (TipoSuscripcion tipoSuscripcion : availablePlans) {
            if(planId.equals(tipoSuscripcion.id_suscripcion_stripe)) {
                return tipoSuscripcion;
            }
        }
        return null;
    }

    /**
     * Requires courseId and product_list to be non-null. Returns the first product whose
     * related_course equals the id.
     */
    public Product findProductByCourseId(String courseId) {

        for (Product product : product_list) {
            if(courseId.equals(product.related_course)) {
                return product;
            }
        }
        return null;

    }

    /**
     * Invoices are kept under the key "payments". Returns null when the map or the key is missing.
     */
    public List<Payment> getPayments() {
       return invoices_list != null ? invoices_list.get("payments") : null;
    }


}
