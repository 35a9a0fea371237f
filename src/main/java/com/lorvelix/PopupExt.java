/*
 * Wraps a Swing Popup and records its state, so repeated show or hide calls reach the popup only
 * when the state changes.
 */
package com.lorvelix;

import javax.swing.Popup;

class PopupExt {

    private boolean visible;
    Popup popup;

    public PopupExt(Popup popup) {
        this.popup = popup;
    }

    public void show() {
        if (!visible)
            popup.show();
        visible = true;
    }

    public void hide() {
        if (visible)
            popup.hide();
        visible= false;
    }

    public boolean isVisible() {
        return visible;
    }

}
