/*
 * Contract between chat presenters and views: a view's lifecycle subscribes and unsubscribes its
 * presenter, which reaches the chat's single event bus through EVENT_BUS, and views only need to
 * show toasts.
 */
package com.braranex.www.chat.core.mvp;

import com.braranex.www.chat.core.util.SOSEventBus;

import org.greenrobot.eventbus.EventBus;

/**
 * The contract between the chat's presenters and views.
 */
public interface IContractChat {

    interface Presenter {
        EventBus EVENT_BUS = SOSEventBus.getInstance();

        void onSubscribe();

        void onUnsubscribe(boolean forceLogout);
    }

    interface View {
        void toastShow(int stringRes, int length);

        void toastShow(String text, int length);
    }
}
