/*
 * Binding contract for row holders: one form takes the row item, the other also takes the item
 * shown just before it.
 */
package com.braranex.www.chat.mvp.view.adapter.holder;

public interface IBindHolder<T>{

    void bind(T bean);

    void bind(T bean, T beanBefore);
}
