/*
 * Records one tarot ticket from the user's history: issue id, comments, state, purchase and
 * service times, price, credit, product links, rating and media item URLs. There are no
 * SerializedName annotations, so the JSON keys must equal the field names.
 */
package com.norreto.sos.core.model;

import java.io.Serializable;
import java.util.List;

public class TicketTarot implements Serializable {

    public String issue_id;
    public String client_comments;
    public String state;
    public long purchase_date;
    public String price_paid;
    public String credit;
    public String currency;

    public String woo_product_sku;
    public int related_woo_product;

    public String expires;
    public int child_lesson;
    public int course_id;

    public String service_name;
    public long service_started;
    public long service_ended;
    public String rate_stars;


    public List<String> media_items;
}
