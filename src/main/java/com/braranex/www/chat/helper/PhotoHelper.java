/*
 * Names the "photos" table through its only constant, TABLE.
 */
package com.braranex.www.chat.helper;

@Deprecated
public class PhotoHelper {
    public final static String TABLE = "photos";
}
