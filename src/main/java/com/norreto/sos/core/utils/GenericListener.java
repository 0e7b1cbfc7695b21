package com.norreto.sos.core.utils;

public interface GenericListener<E> {
    /**Metodo lamado cuando se produce un evento*/
    public void onEvent(E e);
}
