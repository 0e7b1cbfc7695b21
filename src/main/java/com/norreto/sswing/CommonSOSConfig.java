/*
 * Copies the content settings received from the backend into preferences. Numeric and text
 * settings are written only when positive or non-empty, so values stored earlier are kept when a
 * field is missing. The chat image format and quality are always written, falling back to a
 * default format and a quality of 75, which CommonSOSChatConfig reads back.
 */
package com.norreto.sswing;

import android.content.Context;

import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sos.core.webservices.Contenido;

public class CommonSOSConfig {

    // CONTENIDO
    public void guardarConfigContenido(Context context, final Preferencias pref, final Contenido contenido) {
        // Time limit video
        if(contenido.time_limit_chop_video > 0) {
            pref.setInt("time_limit_chop_video", contenido.time_limit_chop_video);
        }

        // Analysis periode
        if(contenido.analysis_periode > 0) {
            pref.setInt("analysis_periode", contenido.analysis_periode);
        }

        // Image not available
        if(!CoreUtils.empty(contenido.image_not_available)) {
            pref.setString("image_not_available", contenido.image_not_available);
        }

        // Public key
        if(!CoreUtils.empty(contenido.stripe_publishable_key)) {
            pref.setString("stripe_public_key", contenido.stripe_publishable_key);
        }

        // Imagenes chat
        if(contenido.chatImages != null && !CoreUtils.empty(contenido.chatImages.imageChatCompressFormat)) {
            pref.setString("image_chat_compress_format", contenido.chatImages.imageChatCompressFormat);
        } else {
            pref.setString("image_chat_compress_format", Constantes.DEFAULT_IMAGE_CHAT_COMPRESS_FORMAT);
        }
        if(contenido.chatImages != null && contenido.chatImages.imageChatCompressQuality > 0) {
            pref.setInt("image_chat_compress_quality", contenido.chatImages.imageChatCompressQuality);
        } else {
            pref.setInt("image_chat_compress_quality", 75);
        }

        // Share link
        pref.setString("share_app_link", contenido.share_app_link);
        // The share link and tutorial flag are written unconditionally, even when empty or false.
        pref.setBoolean("ui_tutorial_tab", contenido.ui_tutorial_tab);
    }


}
