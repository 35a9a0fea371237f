/*
 * Callback run after a provider's tracked point may have changed.
 */
package com.lorvelix;

import java.awt.event.ActionEvent;

public interface LocationChangedListener {
    public void locationChanged(ActionEvent e);
}
