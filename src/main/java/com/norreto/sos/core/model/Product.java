/*
 * Describes a purchasable product tied to a course, with its price held as an integer amount plus
 * a decimal count.
 */
package com.norreto.sos.core.model;

import java.io.Serializable;

public class Product implements Serializable {

    public int woocommerce_id;
    public String currency;
    public int decimals;
    public String name;
    public String description;
    public String related_course;
    public int amount;
    public String html_entity;


    /**
     * Shows the amount scaled by 10^decimals to two places, then the HTML entity. An amount of
     * 2500 with decimals 2 gives "25.00" followed by the entity.
     */
    public String getPrecioHtml() {
        return String.format("%.2f %s", amount/Math.pow(10d, decimals), html_entity);
    }
}
