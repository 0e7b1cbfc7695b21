/*
 * Describes one lesson, read from JSON, including thumbnails in three sizes, attachments, its type
 * and viewed, new and proof flags. Curso groups these lessons in order. The helper methods pick a
 * thumbnail, pull an id out of support_channel and turn lessonType into an enum.
 */
package com.norreto.sos.core.model;

import com.norreto.sos.core.utils.CoreUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Leccion implements Serializable {

    private static final long serialVersionUID = -4348455707513212021L;

    public int id_leccion;
    public String nombre_leccion;
    public String descripcion_corta;
    public String video_url;

    public String duracion;
    public String video_id;

    public int orden_leccion;
    public String miniatura_200x150;
    public String miniatura_295x166;
    public String miniatura_640x360;
    public int id_curso;
    public String descripcion_larga;
    public boolean acceso_libre;
    @SerializedName("streaming_provider")
    public String streamingProvider;

    @SerializedName("attachments")
    public List<Attachment> attachments;
    @SerializedName("lesson_type")
    public String lessonType;
    @SerializedName("channel_avatar")
    public String channel_avatar;

    @SerializedName("channel_name")
    public String channel_name;
    public String support_channel;

    public boolean viewed;
    public boolean new_lesson;
    public boolean proof;

    public String share_link;

    public Leccion() {
    }

    /**
     * Tries the thumbnails from smallest to largest, moving on while CoreUtils.emptyOrFalse
     * reports the value. The 640x360 value is returned as it is, even when it is empty too.
     */
    public String getMiniatura() {
        String m = miniatura_200x150;
        if(CoreUtils.emptyOrFalse(m)) {
            m = miniatura_295x166;
            if(CoreUtils.emptyOrFalse(m)) {
                m = miniatura_640x360;
            }
        }
        return m;
    }

    /**
     * The limit of 3 keeps every dash after the second inside the third part. For example
     * "a-b-c-d" splits to ["a","b","c-d"] and returns "c-d". A value with fewer than two dashes,
     * or an empty one, returns null.
     */
    public String getSupportChannelId() {
        if(!CoreUtils.empty(support_channel)) {
            String[] split = support_channel.split("-", 3);
            if(split.length > 2) {
                return split[2];
            }
        }
        return null;
    }

    /**
     * Requires lessonType to be non-null, or a NullPointerException is thrown. Its upper-cased
     * value must also name a constant, or valueOf throws IllegalArgumentException.
     */
    public LessonType getLessonType() {
        return LessonType.valueOf(lessonType.toUpperCase());
    }

    public enum LessonType {
        VIDEO,
        SECTION,
        PDF
    }

}
