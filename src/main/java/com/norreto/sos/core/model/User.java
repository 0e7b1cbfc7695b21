/*
 * Holds the logged-in user: identity, profile map, issue packs, channels, answer repository and
 * ticket history. The payment state it inherits from UserPayment comes with it. The helpers read
 * these fields to decide whether the user is a tutor, to count the remaining issues, to check the
 * profile and to build a display name.
 */
package com.norreto.sos.core.model;

import com.norreto.sos.core.SOSCore;
import com.norreto.sos.core.utils.CoreUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class User extends UserPayment implements Serializable {
    /**
     * Keys into issuesPack. Only trial, premium and extra are summed by getIssuesPackCount.
     */
    public static final String ISSUE_PACK_TRIAL = "trial";
    public static final String ISSUE_PACK_PREMIUM = "premium";
    public static final String ISSUE_PACK_EXTRA = "extra";
    public static final String ISSUE_PACK_GLOBAL_ATC = "global_atc";
    public static final String ISSUE_PACK_GLOBAL_TUTORIAL = "global_tutorial";

    /**
     * Keys into datos_perfil. The JSON profile map uses these exact names, including camelCase
     * fechaNacimiento.
     */
    public static final String DATO_PERFIL_NOMBRE = "nombre";
    public static final String DATO_PERFIL_APELLIDOS = "apellidos";
    public static final String DATO_PERFIL_FECHA_NACIMIENTO = "fechaNacimiento";
    public static final String DATO_PERFIL_EDAD = "edad";
    public static final String DATO_PERFIL_PAIS = "pais";
    public static final String DATO_PERFIL_CURRENCY = "currency";
    public static final String DATO_PERFIL_PROVINCIA = "provincia";
    public static final String DATO_PERFIL_SEXO = "sexo";
    public static final String DATO_PERFIL_PHONE = "phone";
    public static final String DATO_PERFIL_AVATAR = "avatar";

    public static final String ROL_ADMIN = "admin";

    public static final String SEXO_HOMBRE = "hombre";
    public static final String SEXO_MUJER = "mujer";

    private static final long serialVersionUID = -8847168317489075086L;

    @Deprecated
    public String displayname;
    public String email;
    public String firstname;
    public String lastname;
    public String url;

    @SerializedName("issues_pack")
    public Map<String, IssuePack> issuesPack;

    public List<TicketTarot> historial_tickets_tarot;

    @SerializedName("client_channels")
    public List<Channel> clientChannels;
    @SerializedName("admin_channels")
    public List<Channel> adminChannels;

    @SerializedName("answer_repository")
    public List<Answer> answerRepository;

    @SerializedName("datos_perfil")
    public Map<String, String> datos_perfil;

    public PremiumAnalisis premium_analysis;

    public TicketTarot ticket_tarot_in_review;

    public int id;

    /**
     * Reads the avatar entry from the profile map, and returns null when the map or key is
     * missing.
     */
    public String getAvatar() {
        if(datos_perfil != null && datos_perfil.containsKey(User.DATO_PERFIL_AVATAR)) {
            return datos_perfil.get(User.DATO_PERFIL_AVATAR).toString();
        }
        return null;
    }

    /**
     * True when at least one admin channel has a role equal to "admin" ignoring case. Client
     * channels are never checked.
     */
    public boolean isTutor() {
        if(adminChannels == null || adminChannels.isEmpty()) {
            return false;
        }
        for (Channel c : adminChannels) {
            if(ROL_ADMIN.equalsIgnoreCase(c.role)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the counters of the trial, premium and extra packs; the global packs are left out. A
     * missing pack is logged as a RuntimeException and skipped, without being thrown. For example,
     * trial 1, premium 3 and no extra logs one error and returns 4. A pack whose counter is null
     * throws when it is unboxed.
     */
    public int getIssuesPackCount() {
        int count = 0;
        if(issuesPack != null) {
            for (String s : new String[]{ISSUE_PACK_TRIAL, ISSUE_PACK_PREMIUM, ISSUE_PACK_EXTRA}) {
                IssuePack issue = issuesPack.get(s);
                if(issue == null) {
                    SOSCore.getLogger().e("User", new RuntimeException("IssuePack " + s + " not found"));
                } else {
                    count += issue.counter;
                }
            }
        }
        return count;
    }

    /**
     * The profile counts as filled only when both birth date and country are non-empty by
     * CoreUtils.empty.
     */
    public boolean hasDatosPerfil() {
        return datos_perfil != null
                && !CoreUtils.empty(datos_perfil.get(User.DATO_PERFIL_FECHA_NACIMIENTO))
                && !CoreUtils.empty(datos_perfil.get(User.DATO_PERFIL_PAIS));
    }

    /**
     * Returns "" when there is no profile map. Otherwise it joins first name and surnames with a
     * space through CoreUtils.safeJoin.
     */
    public String getFullName() {
        if(datos_perfil == null) {
            return "";
        }
        return CoreUtils.safeJoin(' ',datos_perfil.get(DATO_PERFIL_NOMBRE), datos_perfil.get(DATO_PERFIL_APELLIDOS));
    }

    public static class ChannelList {
        public List<Channel> channels;
    }

    /**
     * Held in issuesPack under keys such as trial or premium.
     */
    public static class IssuePack implements Serializable {
        @SerializedName("counter")
        public Integer counter; // Qué issues le quedan
        @SerializedName("expires")
        public int expiresTimestamp; // Caducidad
    }

    /**
     * Review state for the premium analysis, read from JSON under premium_analysis.
     */
    public static class PremiumAnalisis implements Serializable {

        public String date_last_review;
        public String countdown;
        public String today_time;
        public boolean allow_new_analysis;

    }

}
