/*
 * Base for chat row holders. It supplies four static helpers that load an image into an ImageView
 * with Glide, from a URL string or a drawable resource id. The image is either cut to a circle or
 * center-cropped with 10-pixel rounded corners. Each helper stores the last loaded source in a
 * view tag and skips the Glide request when the same source comes again, so a recycled row does
 * not reload an unchanged image. The two-argument bind is an empty default; the one-argument bind
 * from IBindHolder is left to subclasses.
 */
package com.braranex.www.chat.mvp.view.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.norreto.sos.core.android.glide.GlideApp;
import com.braranex.www.chat.R;
import com.braranex.www.chat.core.util.StringUtil;

public abstract class CommonViewHolder<T> extends RecyclerView.ViewHolder implements IBindHolder<T>{

    public CommonViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * An empty or null URL always starts a request, so the error drawable is applied. A URL equal
     * to the stored tag is skipped. Example: binding "a.png" to the same view twice sends one
     * request.
     */
    protected static void loadPhotoCircle(ImageView photoIV, String photoURL, int error){
        Object glideLoaded = photoIV.getTag(R.id.TAG_MESSAGE_PHOTO_GLIDE_LOADED);
        if(StringUtil.empty(photoURL) || !photoURL.equals(glideLoaded)){
            GlideApp.with(photoIV).load(photoURL).error(error)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop())).into(photoIV);
            photoIV.setTag(R.id.TAG_MESSAGE_PHOTO_GLIDE_LOADED,photoURL);
        }
    }

    protected static void loadPhotoCircle(ImageView photoIV, int photo, int error){
        // The resource id is stored as its decimal string, so id and URL sources share one tag key
        // and are compared as strings.
        String idDrawable = Integer.toString(photo);
        Object glideLoaded = photoIV.getTag(R.id.TAG_MESSAGE_PHOTO_GLIDE_LOADED);
        if(!idDrawable.equals(glideLoaded)){
            GlideApp.with(photoIV).load(photo).error(error).placeholder(error)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop())).into(photoIV);
            photoIV.setTag(R.id.TAG_MESSAGE_PHOTO_GLIDE_LOADED,idDrawable);
        }
    }

    /**
     * Uses the same skip rule as the URL loadPhotoCircle. MultiTransformation applies CenterCrop
     * before RoundedCorners, so the corners are rounded on the already-cropped bitmap.
     */
    protected static void loadPhoto(ImageView photoIV, String photoURL, int error){
        Object glideLoaded = photoIV.getTag(R.id.TAG_MESSAGE_PHOTO_GLIDE_LOADED);
        if(StringUtil.empty(photoURL) || !photoURL.equals(glideLoaded)){
            GlideApp.with(photoIV).load(photoURL).error(error)
                    .transform(new MultiTransformation(new CenterCrop(), new RoundedCorners(10))).into(photoIV);
            photoIV.setTag(R.id.TAG_MESSAGE_PHOTO_GLIDE_LOADED,photoURL);
        }
    }

    protected static void loadPhoto(ImageView photoIV, int photo, int error){
        String idDrawable = Integer.toString(photo);
        Object glideLoaded = photoIV.getTag(R.id.TAG_MESSAGE_PHOTO_GLIDE_LOADED);
        if(!idDrawable.equals(glideLoaded)){
            GlideApp.with(photoIV).load(photo).error(error).placeholder(error)
                    .transform(new MultiTransformation(new CenterCrop() ,new RoundedCorners(10))).into(photoIV);
            photoIV.setTag(R.id.TAG_MESSAGE_PHOTO_GLIDE_LOADED, idDrawable);
        }
    }

    /**
     * Left empty, so holders that only use the one-argument bind ignore the call that carries the
     * previous item.
     */
    @Override
    public void bind(T bean, T beanBefore) {
        //Override it
    }
}
