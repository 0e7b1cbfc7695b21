/*
 * Response to opening a support issue: status, error, the created issue, issue pack counters and a
 * message for the user.
 */
package com.norreto.sos.core.webservices;

import com.norreto.sos.core.model.User;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class RegisterNewIssue {

	@SerializedName("status")
	public String status;

	@SerializedName("error")
	public String error;

	@SerializedName("issue")
	public RIssue issue;
	/**
	 * Nested issue object; all fields stay strings, including time_created.
	 */
	public static class RIssue {

		@SerializedName("issue_id")
		public String issue_id;

		@SerializedName("status")
		public String status;

		@SerializedName("time_created")
		public String time_created;

		@SerializedName("client_comments")
		public String client_comments;

		@SerializedName("support_channel")
		public String support_channel;
	}

	/**
	 * JSON key counters maps string keys to User.IssuePack values.
	 */
	@SerializedName("counters")
	public Map<String,User.IssuePack> issuesPack;

	@SerializedName("message_for_user")
	public String message_for_user;
}
