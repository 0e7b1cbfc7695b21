/*
 * Maps message type strings to integer view-type codes used to choose how a message is shown. Sent
 * codes run from 100 to 105, and each received code is 1024 plus its sent code. Every sent code is
 * below 1024, so adding the flag gives the same result as OR-ing it. Callers can therefore build a
 * code with | and test the received flag with &.
 */
package com.braranex.www.chat.mvp.model;

public abstract class TypeMessage {

    public static final String TEXT = "text";
    public static final String PHOTO = "image";
    public static final String AUDIO = "audio";
    public static final String AUDIO_QUESTION = "\0" + "_question_";
    public static final String FILE = "file";
    public static final String LESSON = "lesson";

    /**
     * A single bit, 2 to the power 10, that lies above every sent code.
     */
    public final static int TYPE_MESSAGE_RECEIVED = 1024;
    public final static int TYPE_MESSAGE_TEXT_SENT = 100;
    public final static int TYPE_MESSAGE_PHOTO_SENT = 101;
    public final static int TYPE_MESSAGE_AUDIO_SENT = 102;
    public final static int TYPE_MESSAGE_PHOTO_TEXT_SENT = 103;
    public final static int TYPE_MESSAGE_LESSON_SENT = 104;
    public final static int TYPE_MESSAGE_FILE_SENT = 105;
    public final static int TYPE_MESSAGE_TEXT_RECEIVED = TYPE_MESSAGE_RECEIVED + TYPE_MESSAGE_TEXT_SENT;
    public final static int TYPE_MESSAGE_PHOTO_RECEIVED = TYPE_MESSAGE_RECEIVED + TYPE_MESSAGE_PHOTO_SENT;
    public final static int TYPE_MESSAGE_AUDIO_RECEIVED = TYPE_MESSAGE_RECEIVED + TYPE_MESSAGE_AUDIO_SENT;
    public final static int TYPE_MESSAGE_PHOTO_TEXT_RECEIVED = TYPE_MESSAGE_RECEIVED + TYPE_MESSAGE_PHOTO_TEXT_SENT;
    public final static int TYPE_MESSAGE_LESSON_RECEIVED = TYPE_MESSAGE_RECEIVED + TYPE_MESSAGE_LESSON_SENT;
    public final static int TYPE_MESSAGE_FILE_RECEIVED = TYPE_MESSAGE_RECEIVED + TYPE_MESSAGE_FILE_SENT;

    /**
     * Returns the sent code for a type. PHOTO splits on messageLength: a length of 3 gives 103 and
     * a length of 0 gives 101. Any string not listed gives -1. A null type throws
     * NullPointerException, because switch on a String dereferences it.
     */
    public static int getMessageTypeBaseNumber(String type, int messageLength) {
        switch (type) {
            case TEXT:
                return TypeMessage.TYPE_MESSAGE_TEXT_SENT;
            case PHOTO:
                return messageLength > 0 ? TypeMessage.TYPE_MESSAGE_PHOTO_TEXT_SENT :
                        TypeMessage.TYPE_MESSAGE_PHOTO_SENT;
            case AUDIO:
                return TypeMessage.TYPE_MESSAGE_AUDIO_SENT;
            case LESSON:
                return TYPE_MESSAGE_LESSON_SENT;
            case FILE:
                return TYPE_MESSAGE_FILE_SENT;
            default:
                return -1;
        }
    }
}
