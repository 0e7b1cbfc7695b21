/*
 * Content and app settings response; Gson binds each public field to the JSON key of the same name
 * unless SerializedName names another. It extends WebServiceResponse, so an error string comes
 * with it.
 */
package com.norreto.sos.core.webservices;

import com.norreto.sos.core.model.Categoria;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Contenido extends WebServiceResponse implements Serializable {
	private static final long serialVersionUID = 1867548384685974670L;
	public String stripe_publishable_key;
	public int analysis_periode;
	public int time_limit_chop_video;

	@SerializedName("chat_images")
	public ChatImages chatImages;
	public static class ChatImages {
		/**
		 * JSON keys compression_ratio and format land in the image chat fields.
		 */
		@SerializedName("compression_ratio")
		public int imageChatCompressQuality;

		@SerializedName("format")
		public String imageChatCompressFormat;
	}

	public String vimeo_access_token_for_android;

	@SerializedName("google_play_last_release")
	public String google_play_last_release;
	public List<Categoria> silabus;
	public String share_app_link;
	public String image_not_available;
	public String version;

	@SerializedName("ui_tutorial_tab")
	public boolean ui_tutorial_tab;
}
