/*
 * Generic contract for looking up, inserting and updating one stored entity type.
 */
package com.braranex.www.chat.model.dao;

public interface IDao<T> {

    T findById(final Object T);

    boolean save(T T);

    boolean update(T T);
}
