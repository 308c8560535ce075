/*
 * Event that carries the tab type change as boxed Integer old and new values, plus the container
 * view that tab listeners such as TabTalkChangeListener clear and refill.
 */
package com.dravivex.mamaweibao.ui;

import android.view.View;

import java.beans.PropertyChangeEvent;

/**
 * Content-type change fired by Framework; carries the container view the tab listeners fill.
 */
public class ViewChangeEvent extends PropertyChangeEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a serialized event loses the view.
     */
    private final transient View view;

    public ViewChangeEvent(Framework source, String propertyName, int oldType, int newType, View view) {
        super(source, propertyName, oldType, newType);
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
