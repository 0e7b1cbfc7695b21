package com.braranex.www.chat.mvp.view.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braranex.www.chat.mvp.view.adapter.holder.CommonViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonChatAdapter<T extends CommonViewHolder, J> extends RecyclerView.Adapter<T>
        implements ICommonChatAdapter<T, J> {
    private View view;
    private int layoutId;
    private List<J> _collection = new ArrayList<>();

    public CommonChatAdapter(List<J> collection) {
        _collection = collection;
    }

    public CommonChatAdapter(List<J> collection, int idLayout) {
        _collection = collection;
        layoutId = idLayout;
    }

    @Override
    @NonNull
    public T onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        
        return getView(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull T holder, final int position) {
        holder.bind(getElement(position));
    }

    @Override
    public int getItemCount() {
        return getCollection().size();
    }

    @Override
    public J getElement(int position) {
        return _collection.get(position);
    }

    @Override
    public List<J> getCollection() {
        return _collection;
    }

    @Override
    public abstract T getView(View view, int viewType);

}
