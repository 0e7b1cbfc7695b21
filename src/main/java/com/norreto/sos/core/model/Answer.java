/*
 * Holds one answer entry as read from JSON through Gson's SerializedName mappings, with an id, a
 * description, an icon image, message content and from/to values. It has no behaviour of its own.
 */
package com.norreto.sos.core.model;

import com.google.gson.annotations.SerializedName;

public class Answer {
    public static final String PREMIUM_SCHEDULE = "premium_schedule";
    @SerializedName("description")
    public String description;

    @SerializedName("id")
    public String id;

    @SerializedName("icon_image")
    public String icon_image;

    @SerializedName("message_content")
    public String message_content;

    @SerializedName("from")
    public String from;

    @SerializedName("to")
    public String to;

}
