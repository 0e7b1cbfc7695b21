/*
 * Describes a file attached to a lesson, read from JSON: a numeric id, title, subtitle, icon, link
 * and file type. Leccion holds a list of these.
 */
package com.norreto.sos.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Attachment implements Serializable{

    @SerializedName("id")
    public int id;
    @SerializedName("title")
    public String title;
    @SerializedName("icon")
    public String icon;
    @SerializedName("link")
    public String link;
    @SerializedName("file_type")
    public String file_type;
    @SerializedName("subtitle")
    public String subtitle;

}
