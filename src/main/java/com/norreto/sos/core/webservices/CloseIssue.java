/*
 * Issue-call response holding error, status and developer message strings.
 */
package com.norreto.sos.core.webservices;

public class CloseIssue {
	public String error;
	public String status;
	public String developer_message;
}
