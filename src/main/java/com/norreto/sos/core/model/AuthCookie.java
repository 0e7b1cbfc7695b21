/*
 * Holds the result of an authentication call: the cookie value and its name, the logged-in User,
 * and an Error object the server may send instead.
 */
package com.norreto.sos.core.model;

import com.norreto.sos.core.utils.CoreUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AuthCookie implements Serializable {
    private static final long serialVersionUID = 2541710933570964810L;

    @SerializedName("cookie")
    public String cookie;

    @SerializedName("cookie_name")
    public String cookieName;

    @SerializedName("user")
    public User user;

    @SerializedName("error")
    public Error error;

    /**
     * Valid only when a user came back and the cookie is non-empty by CoreUtils.empty. The error
     * field plays no part in this check.
     */
    public boolean isValid(){
        return user != null && !CoreUtils.empty(cookie);
    }
}
