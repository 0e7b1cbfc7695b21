/*
 * Shows a premium-offer card whose image is loaded with Glide and reports taps on the card to a
 * RoomOptionsListener. bind stores the action and listener, sets the card's bottom margin, and
 * starts the image load unless an earlier load has already succeeded. onClick passes the stored
 * action to the listener.
 */
package com.braranex.www.chat.mvp.view.adapter.holder;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.android.glide.GlideApp;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.model.PremiumImage;
import com.braranex.www.chat.R;
import com.braranex.www.chat.mvp.view.adapter.RoomChatAdapter;

public class PremiumHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private static final String TAG = "PremiumHolder";

    private RecyclerView.Adapter adapter;

    private View cardView;
    private ImageView imageView;

    private RoomChatAdapter.RoomOptionsListener roomOptionsListener;
    /**
     * Set to true by the Glide callback after the first successful load. Later binds return before
     * requesting another image.
     */
    private boolean imageLoaded = false;
    PremiumImage.GoPremiumAction goPremiumAction;

    /**
     * Inflates item_premium without attaching it, leaving the RecyclerView to add the view.
     */
    public static PremiumHolder newInstance(ViewGroup parent, RecyclerView.Adapter adapter) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_premium, parent, false);
        return new PremiumHolder(view, adapter);
    }

    public PremiumHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView);
        this.adapter = adapter;
        this.cardView = itemView.findViewById(R.id.cardView);
        this.imageView = itemView.findViewById(R.id.image_view);
        // The whole item is clickable, not only the image.
        itemView.setOnClickListener(this);
    }

    public void bind(@NonNull PremiumImage.GoPremiumAction goPremiumAction, RoomChatAdapter.RoomOptionsListener roomOptionsListener, boolean marginBottom) {
        // A null action is logged and bind returns before anything is stored, so a tap still uses
        // whatever an earlier bind left.
        if (goPremiumAction == null){
            Log.e(TAG, new NullPointerException("goPremiumAction is null").getMessage());
            return;
        }
        this.roomOptionsListener = roomOptionsListener;
        this.goPremiumAction = goPremiumAction;


        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) cardView.getLayoutParams();

        // The bottom margin is 24 dp when marginBottom is set and 8 dp otherwise, converted to
        // pixels and written into the card's layout params.
        layoutParams.bottomMargin = AndroidUtils.dpToPixels(itemView.getContext(), marginBottom ? 24 : 8);

        if (goPremiumAction != null) {

            if (imageLoaded) {
                return;
            }
            GlideApp.with(imageView)
                    .load(goPremiumAction.image_link)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // The failure is logged to Crashlytics; returning false lets Glide go
                            // on with its normal failure handling.
                            Crashlytics.logException(e);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Once the image arrives, layout is requested on the image, card, item
                            // and parent so the card resizes to the image. Returning false lets
                            // Glide set the drawable into imageView itself.
                            imageView.requestLayout();
                            cardView.requestLayout();
                            itemView.requestLayout();
                            if (itemView.getParent() != null) {
                                itemView.getParent().requestLayout();
                            }
                            itemView.requestLayout();
                            cardView.requestLayout();
                            imageView.requestLayout();

                            imageLoaded = true;
                            return false;
                        }
                    }).into(imageView);
        }
    }

    @Override
    public void onClick(View v) {
        // Does nothing until a bind has supplied a listener.
        if (roomOptionsListener != null) {
            roomOptionsListener.onGoPremiumSelected(goPremiumAction);
        }
    }
}
