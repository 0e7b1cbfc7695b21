/*
 * Describes a subscription plan read from JSON. Its price is kept as an integer amount and a
 * decimal count, and the helpers turn these into display strings.
 */
package com.norreto.sos.core.model;

import com.norreto.sos.core.utils.CoreUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TipoSuscripcion implements Serializable {

    @SerializedName("stripe_plan_id")
    public String id_suscripcion_stripe;

    @SerializedName("description")
    public String descripcion;

    @SerializedName("description_b")
    public String descripcionB;

    @SerializedName("amount")
    public Integer precio;

    @SerializedName("decimals")
    public Integer decimals;

    @SerializedName("currency")
    public String currency;

    @SerializedName("html_entity")
    public String htmlEntity;

    @SerializedName("save")
    public Integer save;

    /**
     * A missing amount gives 0, and missing decimals count as 2. An amount of 999 with no decimals
     * gives 999 / 10^2 = 9.99.
     */
    private double getPrecio() {
        if(precio == null) {
            return 0;
        }
        return precio/ Math.pow(10d, decimals == null ? 2d : decimals);
    }

    /**
     * Formats to two decimals in the default locale, followed by htmlEntity passed through
     * CoreUtils.safeString.
     */
    public String getPrecioHtml() {
        return String.format("%.2f %s", getPrecio(), CoreUtils.safeString(htmlEntity));
    }

    /**
     * Same as getPrecioHtml, with descripcionB appended after another space.
     */
    public String getPrecioDescripcionHtml() {
        return String.format("%.2f %s %s", getPrecio(), CoreUtils.safeString(htmlEntity), CoreUtils.safeString(descripcionB));
    }

}
