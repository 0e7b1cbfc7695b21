/*
 * Names the "audios" table through its only constant, TABLE.
 */
package com.braranex.www.chat.helper;

@Deprecated
public class VoiceHelper {
    public final static String TABLE = "audios";
}
