/*
 * Holds one message row and converts it two ways: to ContentValues for the messages table, where
 * the upload and download flags are written as the text "true" or "false", and to and from a
 * Parcel. The constructor taking String flags reads that text back, so a row round-trips through
 * the table. writeToParcel and the Parcel constructor must keep the same field order, one for one.
 * link, the two flags and nameFile are the only fields that can change after construction.
 */
package com.braranex.www.chat.model.dto;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the messages table: a message with a file of this device (the one sent, or the one
 * downloaded), and whether it was uploaded or downloaded.
 */
public class MessageDTO implements Parcelable {
    private final String key;
    private final String message;
    private String link;
    private final String type;
    private final long timestamp;
    private final String username;
    private boolean upload;
    private boolean download;
    private String nameFile;
    private final String issue;

    public MessageDTO(String key, String message, String link, String type, long timestamp, String username,
                      boolean upload, boolean download, String nameFile, String issue) {
        this.key = key;
        this.message = message;
        this.link = link;
        this.type = type;
        this.timestamp = timestamp;
        this.username = username;
        this.upload = upload;
        this.download = download;
        this.nameFile = nameFile;
        this.issue = issue;
    }

    /** A row as the table keeps it: the flags as text. */
    public MessageDTO(String key, String message, String link, String type, long timestamp, String username,
                      String upload, String download, String nameFile, String issue) {
        // Boolean.parseBoolean gives true only for "true" in any case: "TRUE" gives true, while
        // "1" or null gives false.
        this(key, message, link, type, timestamp, username, Boolean.parseBoolean(upload),
                Boolean.parseBoolean(download), nameFile, issue);
    }

    private MessageDTO(Parcel in) {
        // Arguments are evaluated left to right, so reads follow writeToParcel's order: key,
        // message, link, type, timestamp, username, upload, download, nameFile, issue, with each
        // flag as an int of 1 or 0.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readLong(), in.readString(),
                in.readInt() == 1, in.readInt() == 1, in.readString(), in.readString());
    }

    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("message", message);
        values.put("link", link);
        values.put("type", type);
        values.put("timestamp", timestamp);
        values.put("username", username);
        // Flags are stored as text, matching what the String-flag constructor parses back.
        values.put("isUpload", String.valueOf(upload));
        values.put("isDownload", String.valueOf(download));
        values.put("nameFile", nameFile);
        values.put("issue", issue);
        return values;
    }

    public String getKey() {
        return key;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public String getNameFile() {
        return nameFile;
    }

    public void setNameFile(String nameFile) {
        this.nameFile = nameFile;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(message);
        dest.writeString(link);
        dest.writeString(type);
        dest.writeLong(timestamp);
        dest.writeString(username);
        dest.writeInt(upload ? 1 : 0);
        dest.writeInt(download ? 1 : 0);
        dest.writeString(nameFile);
        dest.writeString(issue);
    }

    /**
     * Parcelable needs this static CREATOR to rebuild the object and its arrays from a Parcel.
     */
    public static final Creator<MessageDTO> CREATOR = new Creator<MessageDTO>() {
        @Override
        public MessageDTO createFromParcel(Parcel in) {
            return new MessageDTO(in);
        }

        @Override
        public MessageDTO[] newArray(int size) {
            return new MessageDTO[size];
        }
    };
}
