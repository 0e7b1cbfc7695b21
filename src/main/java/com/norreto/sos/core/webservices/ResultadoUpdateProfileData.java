/*
 * Result of a profile update, with error text, update flag and the refreshed profile data.
 */
package com.norreto.sos.core.webservices;

import com.norreto.sos.core.utils.CoreUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ResultadoUpdateProfileData {
    public String update;
    public String error;
    public String datos_perfil_atualizados;
    /**Si datos_perfil_atualizados == true, aquí tendremos los datos actualizados*/
    @SerializedName("datos_perfil")
    public Map<String, String> datosPerfil;

    /**
     * Same rule as ResultadoSuccess.getSuccess: true for "true" in any case or an untrimmed
     * integer of zero or more like "7"; blank, "-2" or other text give false.
     */
    public boolean getUpdated() {
        if(!CoreUtils.empty(update)) {
            if(CoreUtils.TRUE.equalsIgnoreCase(update.trim())) return true;
            try {
                int user_id = Integer.parseInt(update);
                return user_id >= 0;
            } catch (Exception ignored) {}
        }
        return false;
    }
}
