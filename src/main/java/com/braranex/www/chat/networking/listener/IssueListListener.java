package com.braranex.www.chat.networking.listener;

/**
 * Listen to changes in the list of Issue
 *
 * */
public interface IssueListListener {
}
