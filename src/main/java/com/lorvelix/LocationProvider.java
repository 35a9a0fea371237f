/*
 * Supplies a point in a tracked component's coordinates and notifies registered listeners when
 * that point may change.
 */
package com.lorvelix;

import java.awt.Point;

interface LocationProvider {
	public abstract Point getLocation();
    public void addLocationChangedListener(LocationChangedListener
                                           locationChangedListener);
    public void removeLocationChangedListener(LocationChangedListener
                                              locationChangedListener) ;
}
