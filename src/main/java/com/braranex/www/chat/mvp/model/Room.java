/*
 * Holds one conversation's summary for a room list: its issue, names, last-message preview and
 * type, a count, a lock flag and the time of the last message. getTimestampFormat turns that time
 * into a relative label. equals and hashCode both use only key, so rooms with the same key count
 * as one in sets and maps. key must be non-null before either method is called.
 */
package com.braranex.www.chat.mvp.model;

import android.support.annotation.Nullable;

import com.braranex.www.chat.model.Issue;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Room {

    private Issue issue;
    private String key;
    private String name;
    private String usernameLastTextMessage;
    private String lastMessageType;
    private String lastTextMessage;
    private long count = 0;
    private long timestampLastMessage;
    private String image;
    private boolean isLock = false;
    private String username;
    private String uId;
    private String roomId;

    /**
     * Cannot be called from outside; instances come from the full constructor.
     */
    private Room() {
    }

    public Room(Issue issue, String key, String name, String usernameLastTextMessage,
                String lastTextMessage, String lastMessageType,
                long count, long timestampLastMessage, boolean isLock, String username,
                String uid, String roomId) {
        this.issue = issue;
        this.key = key;
        this.name = name;
        this.usernameLastTextMessage = usernameLastTextMessage;
        this.lastMessageType = lastMessageType;
        this.lastTextMessage = lastTextMessage;
        this.count = count;
        this.timestampLastMessage = timestampLastMessage;
        this.isLock = isLock;
        this.username = username;
        this.uId = uid;
        this.roomId = roomId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsernameLastTextMessage() {
        return usernameLastTextMessage;
    }

    public void setUsernameLastTextMessage(String usernameLastTextMessage) {
        this.usernameLastTextMessage = usernameLastTextMessage;
    }

    public String getLastTextMessage() {
        return lastTextMessage;
    }

    @Nullable
    public String getLastMessageType() {
        return lastMessageType;
    }

    public Issue getIssue() {
        return issue;
    }

    public void setLastTextMessage(String lastTextMessage) {
        this.lastTextMessage = lastTextMessage;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getTimestampLastMessage() {
        return timestampLastMessage;
    }

    public String getUID() {
        return this.uId;
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * Picks one of four labels by comparing day of year within the current year. The same day
     * gives HH:mm, for example 09:30. The day before gives the literal YESTERDAY. Two to seven
     * days back gives the weekday name in the default locale. Anything else gives dd-MM-yyyy.
     */
    public String getTimestampFormat() {
        DateFormat dateFormatHours = new SimpleDateFormat("HH:mm");
        DateFormat dateFormatWeek = new SimpleDateFormat("EEEE");
        DateFormat dateFormatDate = new SimpleDateFormat("dd-MM-yyyy");

        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_YEAR);
        int currentYear = now.get(Calendar.YEAR);

        Calendar date = Calendar.getInstance();
        date.setTime(new Date(timestampLastMessage));
        if ((currentYear == date.get(Calendar.YEAR)) && (today == date.get(Calendar.DAY_OF_YEAR))) {
            return dateFormatHours.format(new Date(timestampLastMessage));
        } else if ((currentYear == date.get(Calendar.YEAR)) && (today - 1 == date.get(Calendar.DAY_OF_YEAR))) {
            return "YESTERDAY";
        } else if ((currentYear == date.get(Calendar.YEAR)) &&
                (date.get(Calendar.DAY_OF_YEAR) <= today - 2) &&
                (today - 7 <= date.get(Calendar.DAY_OF_YEAR))) {
            return dateFormatWeek.format(new Date(timestampLastMessage));
        } else {
            // Also reached for times later than today within the year and for every earlier year.
            return dateFormatDate.format(new Date(timestampLastMessage));
        }
    }

    public boolean isLock(){
        return this.isLock;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Room && ((Room) object).getKey().equals(this.key);
    }

    @Override
    public int hashCode() {
        // Uses key only, matching equals.
        return key.hashCode();
    }

    public String getUsername(){
        return this.username;
    }
}
