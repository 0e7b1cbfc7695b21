/*
 * Callback that receives a total count as an int and returns a boolean.
 */
package com.braranex.www.chat.networking.listener;

public interface ITotalCount {

    boolean totalCount(int total);
}
