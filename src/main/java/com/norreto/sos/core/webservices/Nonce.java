/*
 * Response of get_nonce, echoing controller and method with the issued nonce or an error string;
 * each field names its JSON key explicitly.
 */
package com.norreto.sos.core.webservices;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("SpellCheckingInspection")
public class Nonce implements Serializable {
	private static final long serialVersionUID = -3310661993734792656L;

	@SerializedName("nonce")
	public String nonce;
	@SerializedName("controller")
	public String controller;
	@SerializedName("method")
	public String method;
	@SerializedName("error")
	public String error;
}
