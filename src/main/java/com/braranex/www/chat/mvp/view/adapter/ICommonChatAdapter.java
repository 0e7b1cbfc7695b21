package com.braranex.www.chat.mvp.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

public interface ICommonChatAdapter<T extends RecyclerView.ViewHolder, J> {
    T getView(View view, int viewType);
    J getElement(int position);
    List<J> getCollection();
}
