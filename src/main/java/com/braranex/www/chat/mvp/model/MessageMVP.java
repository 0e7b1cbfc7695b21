/*
 * Holds one chat message prepared for display and for passing between Android components as a
 * Parcelable. fromModel converts a Message: it derives a delivery status from the read and
 * received timestamps and uses the message's own timestamp when it is a Long, otherwise the
 * current time. The constructor then checks the required fields and precomputes a day label, which
 * is today, yesterday or a dd-MM-yyyy date. writeToParcel and the Parcel constructor share one
 * field order, with the status sent as its enum ordinal. forRemove builds an instance that carries
 * only a key, and equality compares keys alone.
 */
package com.braranex.www.chat.mvp.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norreto.sos.core.utils.CoreUtils;
import com.braranex.www.chat.R;
import com.braranex.www.chat.model.Message;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MessageMVP implements Parcelable {
    public static final Creator<MessageMVP> CREATOR = new Creator<MessageMVP>() {
        @Override
        public MessageMVP createFromParcel(Parcel in) {
            return new MessageMVP(in);
        }

        @Override
        public MessageMVP[] newArray(int size) {
            return new MessageMVP[size];
        }
    };
    /**
     * Cached so the Parcel constructor can map a stored ordinal back to a STATUS; reordering the
     * enum constants would change what existing ordinals mean.
     */
    private static STATUS[] STATUS_VALUES = STATUS.values();
    private static final String TODAY = "TODAY";
    private static final String YESTERDAY = "YESTERDAY";
    private DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * Defaults to the creation time; the full constructors overwrite it.
     */
    private long timestamp = Calendar.getInstance().getTimeInMillis();
    /**
     * Stays empty for key-only instances made by forRemove.
     */
    @NonNull
    private String dateTimestamp = "";

    @NonNull
    private String key, message, issue, username, role, type, uidId;
    @Nullable
    private String link, mimeType;

    /**
     * Is -1 until setProgress is called. It is not written to the Parcel, so a copy read back from
     * a Parcel starts again at -1.
     */
    private int progress = -1;

    @NonNull
    private STATUS status;

    /**
     * A read time takes precedence over a received time. For example, read 0 with received 1700
     * yields RECEIVED, and both null or not positive yields SENT. Each value is parsed from its
     * string form, so a non-numeric value throws NumberFormatException.
     */
    public static STATUS getStatus(Message message) {
        STATUS status = STATUS.SENT;
        if (message.getReadedTimestamp() != null &&
                Long.parseLong(message.getReadedTimestamp().toString()) > 0) {
            status = STATUS.READED;
        } else if (message.getReceivedTimestamp() != null &&
                Long.parseLong(message.getReceivedTimestamp().toString()) > 0) {
            status = STATUS.RECEIVED;
        }

        return status;
    }

    public static MessageMVP fromModel(Context context, String keyMessage, String keyIssue, Message message) {
        STATUS status = getStatus(message);
        // Any other timestamp type, or null, falls through to the second call, which uses the
        // current time.
        if (message.getTimestamp() instanceof Long) {
            return new MessageMVP(context, keyMessage, message.getMessage(), keyIssue,
                    message.getUsername(), message.getRol(), message.getType(), message.getLink(),
                    message.getMimeType(), message.getUid(),
                    status, (long) message.getTimestamp());
        }
        return new MessageMVP(context, keyMessage, message.getMessage(), keyIssue,
                message.getUsername(), message.getRol(), message.getType(), message.getLink(),
                message.getMimeType(), message.getUid(),
                status, Calendar.getInstance().getTimeInMillis());

    }

    /**
     * Only the key is set; the other fields stay at their defaults, and status is null.
     */
    public static MessageMVP forRemove(String logKey) {
        return new MessageMVP(logKey);
    }

    private MessageMVP(Context context, String key, @NonNull String message, String issue,
                       @NonNull String username, String role, String type,
                       @NonNull String link, @Nullable String mimeType,
                       String uidId, STATUS status, long timestamp) {
        String suggestion = "keyMessage: " + key + "keyIssue: " + issue;
        this.key = CoreUtils.notNull(key, "key", suggestion);
        this.message = CoreUtils.notNull(message, "message", suggestion);
        this.issue = CoreUtils.notNull(issue, "issue", suggestion);
        this.username = CoreUtils.notNull(username, "username", suggestion);
        this.role = CoreUtils.notNull(role, "role", suggestion);
        this.type = CoreUtils.notNull(type, "type", suggestion);
        // link and mimeType are optional, so they are stored without a null check.
        this.link = link;
        this.mimeType = mimeType;
        this.uidId = CoreUtils.notNull(uidId, "uidId", suggestion);
        this.status = CoreUtils.notNull(status, "status", suggestion);
        // Boxing a primitive long never produces null, so this check cannot fail.
        this.timestamp = CoreUtils.notNull(Long.valueOf(timestamp), "timestamp", suggestion).longValue();

        Calendar messageDate = Calendar.getInstance();
        messageDate.setTimeInMillis(this.timestamp);
        Calendar currentDate = Calendar.getInstance();
        // Calendar.add rolls over year boundaries. A message from the last day of a year, viewed
        // on the first day of the next year, gets yesterdayDate in the earlier year, so the second
        // branch still matches it.
        Calendar yesterdayDate = (Calendar) currentDate.clone();
        yesterdayDate.add(Calendar.DAY_OF_YEAR, -1);
        // Both YEAR and DAY_OF_YEAR are compared, so the same day number in another year does not
        // count as today. The label is fixed here and is not recomputed, so an object kept past
        // midnight keeps its earlier label.
        if ((currentDate.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR)) &&
                (currentDate.get(Calendar.DAY_OF_YEAR) == messageDate.get(Calendar.DAY_OF_YEAR))) {
            dateTimestamp = context.getResources().getString(R.string.today);
        } else if (yesterdayDate.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR) &&
                yesterdayDate.get(Calendar.DAY_OF_YEAR) == messageDate.get(Calendar.DAY_OF_YEAR)) {
            dateTimestamp = context.getResources().getString(R.string.yesterday);
        } else {
            // Older messages get a two-digit day and month followed by a four-digit year,
            // separated by dashes.
            DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            dateTimestamp = dateFormat.format(messageDate.getTime());
        }
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them. The day label is taken as
     * written and not recomputed from the timestamp.
     */
    protected MessageMVP(Parcel in) {
        key = in.readString();
        message = in.readString();
        issue = in.readString();
        username = in.readString();
        role = in.readString();
        type = in.readString();
        link = in.readString();
        mimeType = in.readString();
        uidId = in.readString();
        // The stored int is an index into the cached enum values.
        status = STATUS_VALUES[in.readInt()];
        timestamp = in.readLong();
        dateTimestamp = in.readString();
    }

    private MessageMVP(String key) {
        this.key = CoreUtils.notNull(key, "key");
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    /**
     * Like the constructor, the checked setters pass each value through CoreUtils.notNull before
     * storing it.
     */
    public void setMessage(String message) {
        this.message = CoreUtils.notNull(message, "message");
    }

    @NonNull
    public String getIssue() {
        return issue;
    }

    public void setIssue(@NonNull String issue) {
        this.issue = CoreUtils.notNull(issue, "issue");
    }

    @NonNull
    public String getUsername() {
        return username;
    }

    public void setUsername(@NonNull String username) {
        this.username = CoreUtils.notNull(username, "username");
    }

    @NonNull
    public String getRole() {
        return role;
    }

    @NonNull
    public String getType() {
        return type;
    }

    public void setType(@NonNull String type) {
        this.type = type;
    }

    @Nullable
    public String getLink() {
        return link;
    }

    public void setLink(@Nullable String link) {
        this.link = link;
    }

    @Nullable
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(@Nullable String mimeType) {
        this.mimeType = mimeType;
    }

    @NonNull
    public STATUS getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Changes only the timestamp; the day label returned by getTimestampFormatTwo keeps its
     * earlier value.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Formats the timestamp as 24-hour hours and minutes in the default time zone, so 9:05 pm
     * gives 21:05.
     */
    public String getTimestampFormat(Context context) {
        DateFormat dateFormat = new SimpleDateFormat("HH:mm");
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(timestamp);
        Date date = new Date(timestamp);
        return dateFormat.format(date);

    }

    /**
     * Returns the day label computed in the constructor or read from the Parcel.
     */
    public String getTimestampFormatTwo() {
        return dateTimestamp;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(message);
        dest.writeString(issue);
        dest.writeString(username);
        dest.writeString(role);
        dest.writeString(type);
        dest.writeString(link);
        dest.writeString(mimeType);
        dest.writeString(uidId);
        // The ordinal is written so the Parcel constructor can look it up in STATUS_VALUES.
        dest.writeInt(status.ordinal());
        dest.writeLong(timestamp);
        dest.writeString(dateTimestamp);
    }

    public enum STATUS {
        SENT, RECEIVED, READED
    }

    /**
     * Compares the given UID with the role field, ignoring case. UID must not be null.
     */
    public boolean isOwner(String UID) {
        return UID.equalsIgnoreCase(role);
    }


    /**
     * Example: a photo with the caption "hi" from another user gives received 1024 and base 103,
     * and 1024 | 103 = 1127, which equals TYPE_MESSAGE_PHOTO_TEXT_RECEIVED. An unknown type gives
     * base -1, and -1 OR'd with any value stays -1.
     */
    public int getTypeMessage(String UID) {
        // Messages not owned by UID carry the received flag on top of the base type
        int received = isOwner(UID) ? 0 : TypeMessage.TYPE_MESSAGE_RECEIVED;
        // Whitespace-only text counts as length 0, so a photo with a blank caption maps to the
        // photo-only type.
        int messageLength = message != null ? message.trim().length() : 0;

        return received | TypeMessage.getMessageTypeBaseNumber(type, messageLength);
    }

    @Override
    public boolean equals(Object message) {
        return message instanceof MessageMVP &&
                ((MessageMVP) message).getKey().equals(getKey());
    }
}
