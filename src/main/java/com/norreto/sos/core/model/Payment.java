/*
 * Holds one invoice, read from JSON, with the amount stored as an integer plus a decimal count.
 */
package com.norreto.sos.core.model;

import com.google.gson.annotations.SerializedName;

public class Payment {

    @SerializedName("number")
    public String number;
    @SerializedName("date")
    public long date;
    @SerializedName("paid")
    public boolean paid;
    @SerializedName("total")
    public int total;
    @SerializedName("decimals")
    public int decimals;
    @SerializedName("coupon")
    public String coupon;
    @SerializedName("hosted_invoice_url")
    public String hosted_invoice_url;

    /**
     * Formats to two decimals using the default locale, so the separator may be a comma.
     */
    public String getPrecioString() {
        return String.format("%.2f", getPrecio());
    }

    /**
     * Scales the integer total by its decimal count. A total of 1999 with decimals 2 gives 1999 /
     * 100 = 19.99.
     */
    private double getPrecio() {
        return total/Math.pow(10d, decimals);
    }

}
