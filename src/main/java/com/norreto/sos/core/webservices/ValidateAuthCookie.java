package com.norreto.sos.core.webservices;

public class ValidateAuthCookie  extends WebServiceResponse {
	/**La cookie es válida o no*/
	public boolean valid;
}
