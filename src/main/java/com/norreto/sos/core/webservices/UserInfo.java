/*
 * User profile response: all User fields plus an error string.
 */
package com.norreto.sos.core.webservices;

import com.norreto.sos.core.model.User;

public class UserInfo extends User implements IWebServiceResponse {
	public String error;
}
