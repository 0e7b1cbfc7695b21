/*
 * Carries one chat channel's settings between Android components as a Parcel. writeToParcel writes
 * the seven strings and then packs the three flags into one boolean array, and CREATOR reads them
 * back in exactly that order. A new field must therefore be written and read at the same position
 * in both places, or every later value shifts. toString returns the description, so a list widget
 * that shows these objects by their string form displays that text.
 */
package com.braranex.www.chat.mvp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelMVP implements Parcelable {

    public String id;
    public String description;
    public String firebaseId;
    public String channel;
    public String subChannel;
    public String imageUrl;
    public boolean creditNeeded;
    public String highlighted;
    public boolean show_username;
    public boolean show_tag;

    @Override
    public String toString() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(description);
        dest.writeString(firebaseId);
        dest.writeString(channel);
        dest.writeString(subChannel);
        dest.writeString(imageUrl);
        dest.writeString(highlighted);
        // The flags travel as one array: index 0 is creditNeeded, 1 is show_username and 2 is
        // show_tag, matching the reads in createFromParcel.
        boolean[] data = new boolean[3];
        data[0] = creditNeeded;
        data[1] = show_username;
        data[2] = show_tag;
        dest.writeBooleanArray(data);
    }

    public static final Creator<ChannelMVP> CREATOR
            = new Creator<ChannelMVP>() {

        @Override
        public ChannelMVP createFromParcel(Parcel in) {
            ChannelMVP channelMVP = new ChannelMVP();
            channelMVP.id = in.readString();
            channelMVP.description = in.readString();
            channelMVP.firebaseId = in.readString();
            channelMVP.channel = in.readString();
            channelMVP.subChannel = in.readString();
            channelMVP.imageUrl = in.readString();
            channelMVP.highlighted = in.readString();
            boolean[] data = new boolean[3];
            // The array passed to readBooleanArray must have the same length, 3, that
            // writeToParcel wrote.
            in.readBooleanArray(data);
            channelMVP.creditNeeded = data[0];
            channelMVP.show_username = data[1];
            channelMVP.show_tag = data[2];
            return channelMVP;
        }

        @Override
        public ChannelMVP[] newArray(int size) {
            return new ChannelMVP[size];
        }

    };
}
