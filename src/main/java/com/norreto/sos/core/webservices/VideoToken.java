/*
 * Video room response carrying separate access tokens for tutor and client, or an error.
 */
package com.norreto.sos.core.webservices;

import com.google.gson.annotations.SerializedName;

public class VideoToken {
    @SerializedName("tutor_access_token")
    public String tutor_access_token;

    @SerializedName("client_access_token")
    public String client_access_token;

    public String error;
}
