/*
 * Describes a chat channel read from JSON, with its icon, role, Firebase label and whether it
 * needs credit. Several Java names differ from their JSON keys, so the SerializedName values
 * decide the mapping.
 */
package com.norreto.sos.core.model;

import com.google.gson.annotations.SerializedName;

public class Channel {

    @SerializedName("channel_icon")
    public String imageUrl;

    @SerializedName("id")
    public String id;

    @SerializedName("channel")
    public String channel;

    /**
     * User.isTutor compares this value to "admin" without regard to case.
     */
    @SerializedName("role")
    public String role;

    @SerializedName("description")
    public String description;

    @SerializedName("show_username")
    public boolean show_username;

    @SerializedName("fire_base_label")
    public String firebaseId;

    @SerializedName("credit_needed")
    public boolean credit_needed;

    @SerializedName("highlighted")
    public String highlighted;

    @SerializedName("show_tag")
    public boolean show_tag;

    @SerializedName("sub_channel")
    public String sub_channel;

    /**
     * Gson fills this from a JSON array of product id strings.
     */
    @SerializedName("products_id")
    public String[] productsId;


}
