/*
 * Models one chat message for Firebase Realtime Database mapping and for passing between Android
 * components as a Parcelable. Fields start with defaults: empty text and link, type "text", role
 * "client" and the server timestamp placeholder. The two constructors set and check the required
 * fields, and the static factories map a snapshot and then call validate, so a missing required
 * field is reported at once. @Exclude keeps the derived read and received flags and the Parcelable
 * members out of Firebase mapping. writeToParcel and the Parcel constructor handle the same fields
 * in the same order.
 */
package com.braranex.www.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norreto.sos.core.utils.Validator;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;

/**
 * Mensaje del chat.
 */
public class Message implements Parcelable {
    private String message = "";
    private String link = "";
    private String type = "text";
    /**
     * ServerValue.TIMESTAMP is a placeholder that the Firebase server replaces with its own time
     * in milliseconds when the message is written. A new message is therefore stamped by the
     * server unless a constructor or setter supplies a value.
     */
    private Object timestamp = ServerValue.TIMESTAMP;
    private String uid;
    private String username;
    private Boolean statusReaded;
    private String rol = "client";
    private Object readedTimestamp;
    private Object receivedTimestamp;
    private String mimeType;
    private String iosID;

    public Message() { // Required default constructor for Firebase object mapping
        // Empty constructor.
    }

    /**
     * Each argument passes through the validator's notNull and the returned value is stored;
     * validate is called only after all seven notNull calls. link and mimeType keep their
     * defaults, "" and null.
     */
    public Message(String message, String type, Object timestamp, String uid, String username, Boolean statusReaded, String rol) {
        Validator validator = new Validator("Message");
        this.message = validator.notNull(message, "message");
        this.type = validator.notNull(type, "type");
        this.timestamp = validator.notNull(timestamp, "timestamp");
        this.uid = validator.notNull(uid, "uid");
        this.username = validator.notNull(username, "username");
        this.statusReaded = validator.notNull(statusReaded, "statusReaded");
        this.rol = validator.notNull(rol, "rol");
        validator.validate();
    }

    /**
     * Same as the shorter constructor, but link and mimeType are also checked with notNull here,
     * giving nine required values.
     */
    public Message(String message, String link, String mimeType, String type, Object timestamp, String uid, String username, Boolean statusReaded, String rol) {
        Validator validator = new Validator("Message");
        this.message = validator.notNull(message, "message");
        this.link = validator.notNull(link, "link");
        this.mimeType = validator.notNull(mimeType, "mimeType");
        this.type = validator.notNull(type, "type");
        this.timestamp = validator.notNull(timestamp, "timestamp");
        this.uid = validator.notNull(uid, "uid");
        this.username = validator.notNull(username, "username");
        this.statusReaded = validator.notNull(statusReaded, "statusReaded");
        this.rol = validator.notNull(rol, "rol");
        validator.validate();
    }

    /**
     * Builds a Message from a Firebase DataSnapshot and throws a NullPointerException if
     * a non-null field was not set in the process.
     *
     * @param snapshot the DataSnapshot
     * @return the new Message
     * @throws NullPointerException if a non-null field was not set
     */
    public static Message fromDataSnapshot(DataSnapshot snapshot) throws NullPointerException {
        // getValue returns null when the snapshot holds no data, and the validate call on it then
        // throws NullPointerException, matching the declared exception.
        Message m = snapshot.getValue(Message.class);
        m.validate();
        return m;
    }

    /**
     * Builds a Message from a Firebase MutableData snapshot and throws a NullPointerException if
     * a non-null field was not set in the process.
     *
     * @param snapshot the MutableData
     * @return the new Message
     * @throws NullPointerException if a non-null field was not set
     */
    public static Message fromMutableData(MutableData snapshot) throws NullPointerException {
        Message m = snapshot.getValue(Message.class);
        m.validate();
        return m;
    }

    /**
     * Verifies that any non-null fields are set, and throws an exception if not.
     */
    public void validate() {
        // Checks the same seven fields the shorter constructor requires; link, mimeType, iosID and
        // the read and received timestamps are not checked and may be null.
        Validator validator = new Validator("Message");
        validator.notNull(message, "message");
        validator.notNull(type, "type");
        validator.notNull(timestamp, "timestamp");
        validator.notNull(uid, "uid");
        validator.notNull(username, "username");
        validator.notNull(statusReaded, "statusReaded");
        validator.notNull(rol, "rol");
        validator.validate();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Object timestamp) {
        this.timestamp = timestamp;
    }

    public Object getReadedTimestamp() {
        return readedTimestamp;
    }

    public void setReadedTimestamp(Object readedTimestamp) {
        this.readedTimestamp = readedTimestamp;
    }

    /**
     * True only when readedTimestamp parses to a positive long: null or 0 gives false, and 1500
     * gives true. Excluded so Firebase does not store a separate readed property.
     */
    @Exclude
    public boolean isReaded() {
        return getReadedTimestamp() != null && Long.parseLong(getReadedTimestamp().toString()) > 0;
    }

    public Object getReceivedTimestamp() {
        return receivedTimestamp;
    }

    public void setReceivedTimestamp(Object receivedTimestamp) {
        this.receivedTimestamp = receivedTimestamp;
    }

    /**
     * Applies the same rule as isReaded to receivedTimestamp.
     */
    @Exclude
    public boolean isReceived() {
        return getReceivedTimestamp() != null && Long.parseLong(getReceivedTimestamp().toString()) > 0;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Boolean getStatusReaded() {
        return statusReaded;
    }

    /**
     * Takes Object so a stored value in boolean or text form both map. parseBoolean gives true
     * only for "true" in any letter case, and a null argument throws NullPointerException.
     */
    public void setStatusReaded(Object statusReaded) {
        this.statusReaded = Boolean.parseBoolean(statusReaded.toString());
    }

    public String getRol() {
        return rol;
    }

    public void setRol(String rol) {
        this.rol = rol;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getIosID() {
        return iosID;
    }

    public void setIosID(String iosID) {
        this.iosID = iosID;
    }

    @Override
    @Exclude
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }


    @Override
    @Exclude
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeString(link);
        dest.writeString(type);
        dest.writeString(uid);
        dest.writeString(username);
        // 0 = null, 1 = true, 2 = false
        dest.writeByte((byte) (statusReaded == null ? 0 : statusReaded ? 1 : 2));
        dest.writeString(rol);
        dest.writeString(mimeType);
        dest.writeString(iosID);
        // The timestamps use writeValue because they are typed Object and may hold a Long or,
        // before the server stamps them, a map; readValue restores each one from the type tag that
        // writeValue writes.
        dest.writeValue(timestamp);
        dest.writeValue(readedTimestamp);
        dest.writeValue(receivedTimestamp);
    }

    @Exclude
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any reordering in one method
     * must be mirrored in the other, or values land in the wrong fields.
     */
    protected Message(Parcel in) {
        message = in.readString();
        link = in.readString();
        type = in.readString();
        uid = in.readString();
        username = in.readString();
        byte tmpStatusReaded = in.readByte();
        // Decodes the byte written by writeToParcel: 0 gives null, 1 gives true, and any other
        // value, such as 2, gives false.
        statusReaded = tmpStatusReaded == 0 ? null : tmpStatusReaded == 1;
        rol = in.readString();
        mimeType = in.readString();
        iosID = in.readString();
        timestamp = in.readValue(Message.class.getClassLoader());
        readedTimestamp = in.readValue(Message.class.getClassLoader());
        receivedTimestamp = in.readValue(Message.class.getClassLoader());
    }
}
