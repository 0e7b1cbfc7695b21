/*
 * Wraps the success value returned by simple calls.
 */
package com.norreto.sos.core.webservices;

import com.norreto.sos.core.utils.CoreUtils;

public class ResultadoSuccess implements IWebServiceResponse {
    public String success;

    /**
     * True for "true" in any case or an integer of zero or more, e.g. "42"; "-1", blank or " 5"
     * give false.
     */
    public boolean getSuccess() {
        if(!CoreUtils.empty(success)) {
            if(CoreUtils.TRUE.equalsIgnoreCase(success.trim())) return true;
            try {
                int user_id = Integer.parseInt(success);
                return user_id >= 0;
            } catch (Exception ignored) {}
        }
        return false;
    }
}
