/*
 * Callback for issue changes; eventListener holds one of the three constants: 0 for added, 1 for
 * changed, 2 for removed.
 */
package com.braranex.www.chat.networking.listener;

import com.braranex.www.chat.model.Issue;

/**
 * Issue listeners
 * */
public interface IssueNetworkingListener {

    int ON_CHILD_ADDED = 0;
    int ON_CHILD_CHANGED = 1;
    int ON_CHILD_REMOVED = 2;

    void onIssueUpdate(String key, Issue issue, int eventListener);
}
