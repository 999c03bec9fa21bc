/*
 * Routes AWT mouse events to registered observers. Each event becomes a MouseInput stamped with
 * the Clock's time and goes through dispatch, which matches observers by the input's simple class
 * name. Registrations live in three parallel Vectors that the add and remove methods change
 * together under this object's lock.
 */
package sylalin.core;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

/**
 * Turns the viewer's AWT mouse events into MouseInput for the DeviceObservers registered for the
 * type "MouseInput", in the order they registered, until one consumes it.
 */
public class DeviceListener implements MouseListener, MouseMotionListener {
    /**
     * Entry i of observers, types and data is one registration; the three change together so their
     * indices stay aligned.
     */
    private final Vector observers = new Vector();
    private final Vector types = new Vector();
    private final Vector data = new Vector();
    private final Clock clock;

    public DeviceListener(Clock clock) {
	this.clock = clock;
    }

    /**
     * @param type the simple class name of the inputs wanted, such as "MouseInput".
     */
    public synchronized void addDeviceObserver(DeviceObserver observer, String type, Object userData) {
	observers.addElement(observer);
	types.addElement(type);
	data.addElement(userData);
    }

    public synchronized void removeDeviceObserver(DeviceObserver observer, String type) {
	// Walks backwards so that a removal does not shift the entries still to be visited; every
	// matching pair is removed, duplicates included.
	for (int i = observers.size(); --i >= 0;) {
	    if (observers.elementAt(i) == observer && type.equals(types.elementAt(i))) {
		observers.removeElementAt(i);
		types.removeElementAt(i);
		data.removeElementAt(i);
	    }
	}
    }

    /**
     * Hands the input to the observers of its type; true when one consumed it.
     */
    public boolean dispatch(DeviceInput input) {
	String name = input.getClass().getName();
	// Cuts e.g. sylalin.core.MouseInput down to MouseInput, the form the registered types hold.
	name = name.substring(name.lastIndexOf('.') + 1);
	Object[] o, t, d;
	// Copies the entries under the lock and calls the observers outside it, so observers that
	// register or unregister while being called do not disturb this pass.
	synchronized (this) {
	    o = observers.toArray();
	    t = types.toArray();
	    d = data.toArray();
	}
	for (int i = 0; i < o.length; i++)
	    if (name.equals(t[i]) && ((DeviceObserver) o[i]).onDeviceInput(input, d[i]))
		return true;
	return false;
    }

    private void mouse(int which, MouseEvent e) {
	int m = e.getModifiers();
	// With several buttons down the highest wins: buttons 1 and 3 together give 3, and no button
	// gives 0.
	int button = (m & InputEvent.BUTTON3_MASK) != 0 ? 3 : (m & InputEvent.BUTTON2_MASK) != 0 ? 2
		: (m & InputEvent.BUTTON1_MASK) != 0 ? 1 : 0;
	dispatch(new MouseInput(which, e.getX(), e.getY(), button, m, clock.getAbsoluteTime()));
    }

    public void mousePressed(MouseEvent e) {
	mouse(MouseInput.DOWN, e);
    }

    public void mouseReleased(MouseEvent e) {
	mouse(MouseInput.UP, e);
    }

    public void mouseMoved(MouseEvent e) {
	mouse(MouseInput.MOVE, e);
    }

    public void mouseDragged(MouseEvent e) {
	mouse(MouseInput.DRAG, e);
    }

    public void mouseEntered(MouseEvent e) {
	mouse(MouseInput.ENTER, e);
    }

    public void mouseExited(MouseEvent e) {
	mouse(MouseInput.EXIT, e);
    }

    /**
     * Clicks are not dispatched; presses and releases already reach observers.
     */
    public void mouseClicked(MouseEvent e) {
    }
}
