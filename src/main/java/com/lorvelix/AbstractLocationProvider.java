/*
 * Notifies listeners when a watched component may have moved. Moving or resizing the component or
 * any of its ancestors calls fireLocationChanged, which queues the Repainter on the event thread.
 * The Repainter sets the dirty flag and starts a 25 ms timer. The timer's next tick notifies each
 * listener once and clears the flag. Component listeners stay attached only while at least one
 * location listener is registered.
 */
package com.lorvelix;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

abstract class AbstractLocationProvider implements LocationProvider {
    List listeners = new ArrayList();
    boolean dirty;
	JComponent component;

	protected AbstractLocationProvider( JComponent comp){
		component = comp;
	}

	Repainter repainter = new Repainter();

	/**
	 * The work moves to the event dispatch thread, where the Timer also fires, so the dirty flag
	 * is only read and written there.
	 */
	public void fireLocationChanged(EventObject e){
		SwingUtilities.invokeLater( repainter );
	}


	protected void hookListeners(){
		component.addHierarchyBoundsListener( hbl );
		component.addComponentListener( cl );

	}
	protected void unhookListeners(){
		component.removeHierarchyBoundsListener( hbl );
		component.removeComponentListener( cl );
	}

	ComponentListener cl = new ComponentAdapter(){
		public void componentMoved( ComponentEvent e){
			fireLocationChanged( e ); }
		public void componentResized( ComponentEvent e){
			fireLocationChanged( e ); }
	};

	HierarchyBoundsListener hbl = new HierarchyBoundsListener(){
		public void ancestorMoved(HierarchyEvent e){
			fireLocationChanged( e );
		}
		public void ancestorResized(HierarchyEvent e){
			fireLocationChanged( e );
		}
	};



    /**
     * Hooks the component only on the first registration. Adding the same listener twice stores it
     * twice, and it is then notified twice.
     */
    public void addLocationChangedListener(LocationChangedListener
										   locationChangedListener) {
        listeners.add(locationChangedListener);
        if (listeners.size() == 1)
            hookListeners();
    }
    /**
     * Removes one occurrence. unhookListeners runs whenever the list is empty afterwards, even if
     * nothing was removed.
     */
    public void removeLocationChangedListener(LocationChangedListener
											  locationChangedListener) {
        listeners.remove(locationChangedListener);
        if (listeners.size() == 0)
            unhookListeners();
    }

	// Coalesces location change events and notifies listeners after a short delay
	private class Repainter implements Runnable {
		/**
		 * This Swing Timer repeats. The first tick that finds dirty set stops it.
		 */
		javax.swing.Timer timer = new javax.swing.Timer(25,new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if ( dirty ) {
					for (int i = 0; i < listeners.size(); i++) {
					LocationChangedListener locationChangedListener = ( LocationChangedListener)
						listeners.get(i);
					locationChangedListener.locationChanged(new ActionEvent( this, 1, ""));
					}
					timer.stop();
					dirty = false;
				}
			}
		});
		/**
		 * Calls arriving while dirty is already set do nothing, so a burst of moves before the
		 * next tick gives one notification.
		 */
		public void run(){
			if ( !dirty) {
				dirty = true;
				timer.start();
			}
		}
	}

}
