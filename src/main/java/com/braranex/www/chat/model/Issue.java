/*
 * Holds the state of one chat issue: who opened it, channel data, counters, the last message,
 * rating, proposed dates and video-call fields. Most members are plain getters and setters.
 * Several setters take Object and parse its string form, so values stored as numbers or as text
 * both end up typed: count as int, userId as Long, status as Boolean. Two nested types carry
 * appointment proposals: ProposeDateOptions groups the accepted date, a state string and a list of
 * ProposeDate entries, and ProposeDate formats its millisecond start and end as a two-line label.
 */
package com.braranex.www.chat.model;

import android.support.annotation.Nullable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * "Incidencia" del chat.
 */
public class Issue {
    private String title;
    @Nullable
    private Integer userIndex;
    private String issueName;
    private String uid;
    /**
     * Defaults to true, and count to 0; the no-arg constructor keeps both, while the full
     * constructor overwrites them.
     */
    private Boolean status = true;
    private int count = 0;
    @Nullable
    private Message lastMessage;
    @Nullable
    private String lastMessageKey;
    private String lastIdCompare;
    /**
     * The timestamps are typed Object with no conversion in getters or setters, so whatever was
     * set, such as a number or a placeholder map, is returned unchanged.
     */
    private Object lastUpdateTimestamp;
    private Object createdTimestamp;
    private String username;
    private String email;
    private Long userId;
    private String roomId;
    private String supportChannels;
    private String channel;
    private String subChannel;
    private Integer tutorialCounter;
    private Integer atcCounter;
    private Map<String, String> profileData;
    private Integer rateStars;
    private String rateComments;
    private ProposeDateOptions proposeDateOptions;
    private String videoCallState;
    private String videoCallClientToken;

    /**
     * Leaves every field at its declared default: status true, count 0, everything else null;
     * callers fill the rest through the setters.
     */
    @SuppressWarnings("unused")
    public Issue() {}

    /**
     * Sets eighteen fields, while title, lastMessageKey, lastIdCompare, the rating fields,
     * proposeDateOptions and both video-call fields stay null. userIndex and userId arrive as
     * primitives and are boxed, so this path never leaves them null.
     */
    public Issue(int userIndex, String issueName, String uid, int count, @Nullable Message lastMessage, Object lastUpdateTimestamp, Object createdTimestamp, Boolean status, String username, String email, long userId, String roomId, String supportChannels, String channel, String subChannel, Integer tutorialCounter, Integer atcCounter, Map<String, String> profileData) {
        this.userIndex = userIndex;
        this.issueName = issueName;
        this.uid = uid;
        this.count = count;
        this.lastMessage = lastMessage;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.createdTimestamp = createdTimestamp;
        this.status = status;
        this.username = username;
        this.email = email;
        this.userId = userId;
        this.roomId = roomId;
        this.supportChannels = supportChannels;
        this.channel = channel;
        this.subChannel = subChannel;
        this.tutorialCounter = tutorialCounter;
        this.atcCounter = atcCounter;
        this.profileData = profileData;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Nullable
    public Integer getUserIndex() {
        return userIndex;
    }

    /**
     * Parses the argument's toString as an int, so an Integer 3, a Long 3 or the string "3" all
     * store 3. Null clears the field, while text such as "3.0" makes parseInt throw
     * NumberFormatException.
     */
    public void setUserIndex(@Nullable Object userIndex) {
        this.userIndex = userIndex == null ? null : Integer.parseInt(userIndex.toString());
    }

    public String getIssueName() {
        return issueName;
    }

    public void setIssueName(String issueName) {
        this.issueName = issueName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getCount() {
        return count;
    }

    /**
     * Unlike setUserIndex there is no null branch: a null argument throws NullPointerException
     * from toString, and non-integer text throws NumberFormatException.
     */
    public void setCount(Object count) {
        this.count = Integer.parseInt(count.toString());
    }

    @Nullable
    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(@Nullable Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    @Nullable
    public String getLastMessageKey() {
        return lastMessageKey;
    }

    public void setLastMessageKey(String lastMessageKey) {
        this.lastMessageKey = lastMessageKey;
    }

    public void setLastIdCompare(String lastIdCompare) {
        this.lastIdCompare = lastIdCompare;
    }

    public String getLastIdCompare() {
        return lastIdCompare;
    }

    public Object getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Object createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public Object getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    public void setLastUpdateTimestamp(Object lastUpdateTimestamp) {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    public Boolean getStatus() {
        return status;
    }

    /**
     * Boolean.parseBoolean gives true only for the text "true" in any letter case, so "TRUE" gives
     * true while "yes", "1" or "false" give false; a null argument throws NullPointerException.
     */
    public void setStatus(Object status) {
        this.status = Boolean.parseBoolean(status.toString());
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Parses the toString as a long, so an Integer 42 or the string "42" both store 42L; null or
     * non-numeric input throws.
     */
    public void setUserId(Object userId) {
        this.userId = Long.parseLong(userId.toString());
    }

    public Long getUserId() {
        return userId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setSupportChannels(String supportChannels) {
        this.supportChannels = supportChannels;
    }

    public String getSupportChannels() {
        return supportChannels;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    public void setSubChannel(String subChannel) {
        this.subChannel = subChannel;
    }

    public String getSubChannel() {
        return subChannel;
    }

    @Nullable
    public Integer getTutorialCounter() {
        return tutorialCounter;
    }

    public void setTutorialCounter(@Nullable Integer tutorialCounter) {
        this.tutorialCounter = tutorialCounter;
    }

    @Nullable
    public Integer getAtcCounter() {
        return atcCounter;
    }

    public void setAtcCounter(@Nullable Integer atcCounter) {
        this.atcCounter = atcCounter;
    }

    /**
     * Returns the stored map itself; MessageExampleList reads its "nombre" key to fill the
     * client-name placeholder.
     */
    public Map<String, String> getProfileData() {
        return profileData;
    }

    public void setProfileData(Map<String, String> profileData) {
        this.profileData = profileData;
    }

    @Nullable
    public Integer getRateStars() {
        return rateStars;
    }

    public void setRateStars(@Nullable Integer rateStars) {
        this.rateStars = rateStars;
    }

    @Nullable
    public String getRateComments() {
        return rateComments;
    }

    public void setRateComments(@Nullable String rateComments) {
        this.rateComments = rateComments;
    }

    public ProposeDateOptions getProposeDateOptions() {
        return proposeDateOptions;
    }

    public void setProposeDateOptions(ProposeDateOptions proposeDateOptions) {
        this.proposeDateOptions = proposeDateOptions;
    }

    public String getVideoCallState() {
        return videoCallState;
    }

    public void setVideoCallState(String videoCallState) {
        this.videoCallState = videoCallState;
    }

    public String getVideoCallClientToken() {
        return videoCallClientToken;
    }

    public void setVideoCallClientToken(String videoCallClientToken) {
        this.videoCallClientToken = videoCallClientToken;
    }

    /**
     * Leaves out userIndex, lastMessageKey, createdTimestamp, tutorialCounter and atcCounter; the
     * last message is printed through its own toString.
     */
    @Override
    public String toString() {
        return "Issue{" +
                "issueName='" + issueName + '\'' +
                ", uid='" + uid + '\'' +
                ", status=" + status +
                ", count=" + count +
                ", lastMessage=" + lastMessage +
                ", lastIdCompare='" + lastIdCompare + '\'' +
                ", lastUpdateTimestamp=" + lastUpdateTimestamp +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", userId=" + userId +
                ", roomId='" + roomId + '\'' +
                ", supportChannels='" + supportChannels + '\'' +
                ", channel='" + channel + '\'' +
                ", subChannel='" + subChannel + '\'' +
                ", profileData=" + profileData +
                ", rateStars=" + rateStars +
                ", rateComments='" + rateComments + '\'' +
                ", proposeDateOptions=" + proposeDateOptions +
                ", videoCallState='" + videoCallState + '\'' +
                ", videoCallClientToken='" + videoCallClientToken + '\'' +
                ", title='" + title + '\'' +
                '}';
    }

    /**
     * Groups one appointment negotiation: the accepted slot, the current state and every proposed
     * slot. state is a plain String rather than the State enum, so it holds whatever text was
     * stored, and comparing it with State values goes through their names.
     */
    public static class ProposeDateOptions {
        public ProposeDate acceptedDate;
        public String state;
        public List<ProposeDate> proposeDateList;

        public enum State {
            PENDING,
            ACCEPTED,
            COMPLETED,
            REJECTED_BY_CLIENT,
            CANCELLED_BY_TUTOR,
            FINISHED
        }
    }

    /**
     * One proposed time slot, with start and end in milliseconds since the epoch as Date(long)
     * expects. The static formatters are not part of the serialized state.
     */
    public static class ProposeDate implements Serializable {
        public Long startTimestamp;
        public Long endTimestamp;

        /**
         * Both formatters are static and built once with the default locale, so month and weekday
         * names follow the locale in effect when the class loaded.
         */
        private static final SimpleDateFormat dateFormatDia = new SimpleDateFormat("MMMM dd (EE)");
        private static final SimpleDateFormat dateFormatHora = new SimpleDateFormat("HH:mm");

        /**
         * Renders a day line and then a time range. For a slot from 09:00 to 10:30 the result is
         * "<month> <dd> (<weekday>)", a newline, and "09:00 - 10:30". Only the start's day is
         * shown, so a slot that crosses midnight still shows one day. A null start or end throws
         * NullPointerException when it is unboxed.
         */
        @Override
        public String toString() {
            Date start = new Date(startTimestamp);
            Date end = new Date(endTimestamp);
            return dateFormatDia.format(start) + "\n" + dateFormatHora.format(start) + " - " + dateFormatHora.format(end);
        }
    }
}
