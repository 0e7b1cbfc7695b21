package com.braranex.www.chat.core.util;

import org.greenrobot.eventbus.EventBus;

/**
 * The chat's event bus: networking, services and views post to it, the presenters listen.
 */
public class SOSEventBus {
    private static final EventBus BUS = EventBus.builder().logNoSubscriberMessages(false).build();

    public static EventBus getInstance() {
        return BUS;
    }
}
