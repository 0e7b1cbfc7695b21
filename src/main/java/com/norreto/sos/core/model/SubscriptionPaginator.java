/*
 * One page of the subscription paginator, read from JSON: its position, title, content and icon.
 * The position is an Integer, so it stays null when the key is absent.
 */
package com.norreto.sos.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SubscriptionPaginator implements Serializable {

    @SerializedName("page_position")
    public Integer pagePosition;

    @SerializedName("title")
    public String title;

    @SerializedName("content")
    public String content;

    @SerializedName("icon")
    public String icon;

}
