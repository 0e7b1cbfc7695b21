/*
 * Privacy policy response with title, content and update date, all kept as strings.
 */
package com.norreto.sos.core.webservices;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PrivacyPolicy implements Serializable {

	@SerializedName("title")
	public String title;

	@SerializedName("content")
	public String content;

	@SerializedName("update_date")
	public String update_date;
}
