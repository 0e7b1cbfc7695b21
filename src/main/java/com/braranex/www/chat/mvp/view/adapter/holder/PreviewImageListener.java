/*
 * One shared click listener opens a photo preview by posting a PreviewImage event with the URL
 * held in the tapped view's tag; setCurrentPhotoURL writes that tag when a row is bound.
 */
package com.braranex.www.chat.mvp.view.adapter.holder;

import android.view.View;
import android.widget.ImageView;

import com.braranex.www.chat.R;
import com.braranex.www.chat.core.PreviewImage;
import com.braranex.www.chat.core.util.SOSEventBus;
import com.braranex.www.chat.core.util.StringUtil;

class PreviewImageListener implements View.OnClickListener {

	private static PreviewImageListener instance;

	@Override
	public void onClick(View view) {
		String photoURL = (String) view.getTag(R.id.TAG_MESSAGE_PHOTO_URL_PREVIEW);
		// A missing or empty tag posts nothing.
		if (!StringUtil.empty(photoURL)) {
			SOSEventBus.getInstance().post(new PreviewImage(photoURL));
		}
	}

	/**
	 * Created lazily on first call, without locking.
	 */
	public static PreviewImageListener getInstance() {
		if (instance == null) {
			instance = new PreviewImageListener();
		}
		return instance;
	}

	public static void setCurrentPhotoURL(ImageView itemView, String photoURL) {
		itemView.setTag(R.id.TAG_MESSAGE_PHOTO_URL_PREVIEW, photoURL);
	}
}
