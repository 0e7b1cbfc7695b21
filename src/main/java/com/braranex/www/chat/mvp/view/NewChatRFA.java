/*
 * Builds the floating "new chat" menu on the rooms screen and its issue-pack counter. For
 * non-admins each client channel becomes a card, and a tap collapses the menu, checks credit when
 * the channel requires it, then opens the NewRoom dialog, whose dismissal refreshes the counter.
 * For admins the button, its layout and the counter are hidden. The counter is visible only for
 * non-admins whose config enables issuesPackPayment, and the host is expected to route back
 * presses through onBackPressed.
 */
package com.braranex.www.chat.mvp.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.braranex.www.chat.R;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.mvp.model.ChannelMVP;
import com.braranex.www.chat.mvp.view.fragment.NewRoom;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout;
import com.wangjie.rapidfloatingactionbutton.example.cardtest.CardItem;
import com.wangjie.rapidfloatingactionbutton.example.cardtest.RapidFloatingActionContentCardListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Card positions map straight to clientChannels indexes because the cards are built from that
 * array in order.
 */
public class NewChatRFA implements RapidFloatingActionContentCardListView.OnRapidFloatingActionContentCardListViewListener {
    private final FragmentActivity activity;
    private final ChannelMVP[] clientChannels;
    private final ChatRFAListener chatRFAListener;

    private RapidFloatingActionLayout rfaLayout;
    public RapidFloatingActionButton rfaBtn;
    private RapidFloatingActionHelper rfabHelper;
    private TextView mainChatCounterTV;

    public NewChatRFA(FragmentActivity activity, View contentView, ChannelMVP[] clientChannels, String rol, ChatRFAListener chatRFAListener) {
        this.activity = activity;
        this.clientChannels = clientChannels;
        this.chatRFAListener = chatRFAListener;

        mainChatCounterTV = (TextView) contentView.findViewById(R.id.mainChatCounterTV);
        mainChatCounterTV.setText(" ");

        // The counter is hidden for admins and, separately, whenever issue packs are not paid, so
        // either condition alone hides it.
        if ("admin".equals(rol)) {
            mainChatCounterTV.setVisibility(View.GONE);
        }
        if (!SOSChat.getConfig().issuesPackPayment()) {
            mainChatCounterTV.setVisibility(View.GONE);
        }

        rfaLayout = (RapidFloatingActionLayout) contentView.findViewById(R.id.activity_main_rfal);
        rfaBtn = (RapidFloatingActionButton) contentView.findViewById(R.id.activity_main_rfab);

        // Admins get no menu, and rfabHelper stays null because the card list is never built.
        if ("admin".equals(rol)) {
            rfaBtn.setVisibility(View.GONE);
            rfaLayout.setVisibility(View.GONE);
        } else {
            Context context = contentView.getContext();

            RapidFloatingActionContentCardListView contentCardListView = new RapidFloatingActionContentCardListView(context);
            contentCardListView.setOnRapidFloatingActionContentCardListViewListener(this);
            List<CardItem> cardItems = new ArrayList<>();
            // Every card uses the default user icon resource alongside the channel's image URL.
            for (ChannelMVP channel : clientChannels) {
                cardItems.add(new CardItem(channel.description, channel.imageUrl, R.mipmap.ic_user_default));
            }
            contentCardListView.setList(cardItems);

            rfabHelper = new RapidFloatingActionHelper(
                    context,
                    rfaLayout,
                    rfaBtn,
                    contentCardListView).build();
        }
    }

    /**
     * Showing the layout also refreshes the counter, so it reflects the current pack.
     */
    public void show() {
        rfaLayout.setVisibility(View.VISIBLE);
        updateChatCounter();
    }

    public void hide() {
        rfaLayout.setVisibility(View.GONE);
    }

    /**
     * Writes nothing while the counter is GONE; otherwise a negative pack is shown as "-", so 3
     * shows "3" and -1 shows "-".
     */
    public void updateChatCounter() {
        if (mainChatCounterTV.getVisibility() != View.GONE) {
            int issuesPack = SOSChat.getConfig().getIssuesPack();
            String finalOutput = issuesPack < 0 ? "-" : Integer.toString(issuesPack);
            mainChatCounterTV.setText(finalOutput);
        }
    }

    /**
     * Returns false when the press was used to collapse an open menu, and true when the host
     * should handle it as usual.
     */
    public boolean onBackPressed() {
        boolean keepBack = true;
        if (rfaLayout.isExpanded()) {
            keepBack = false;
            rfaLayout.collapseContent();
        }
        return keepBack;
    }

    /**
     * Collapses the menu first, so it closes even when the credit check below stops the new room.
     */
    @Override
    public void onRFACCardListItemClick(final int position) {
        rfabHelper.toggleContent();

        ChannelMVP channelMVP = clientChannels[position];

        // The credit check runs only for channels flagged creditNeeded; when canOpenIssue refuses,
        // no dialog opens.
        if (channelMVP.creditNeeded) {
            // If can't open issue
            if (!SOSChat.getConfig().canOpenIssue(activity)) {
                // Do not open
                return;
            }
        }

        // The host decides through ChatRFAListener whether the dialog registers a new-issue event.
        NewRoom newRoomDialog = NewRoom.newInstance(channelMVP, chatRFAListener.mustRegisterNewIssueEvent());
        newRoomDialog.show(activity.getSupportFragmentManager(), "NewRoomDialog");
        // On dismissal the counter is refreshed, so it reflects any change to the pack made while
        // the dialog was open.
        newRoomDialog.onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateChatCounter();
            }
        };
    }

    /**
     * Implemented by the host screen to decide whether a new room dialog registers the new-issue
     * event.
     */
    public interface ChatRFAListener {
        boolean mustRegisterNewIssueEvent();
    }
}
