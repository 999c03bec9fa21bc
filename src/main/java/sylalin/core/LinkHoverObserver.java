package sylalin.core;

import java.applet.Applet;
import java.awt.Cursor;
import java.net.URL;

/**
 * Handles hover and click over the banner strip to show and follow its link.
 */
public class LinkHoverObserver implements DeviceObserver {
    SylaLinViewer viewer;
    private boolean hovering;

    public boolean onDeviceInput(DeviceInput input, Object info) {
        ShoutDefaults d =
                viewer.getRenderer().renderState;
        
        if (d != null &&
                d.copyrightLines[4] != null) {
            try {
                // The band is the open interval (counts[1] - 45, counts[1] - 15); with counts[1] =
                // 600 it covers y = 556 through 584.
                int start = d.counts[1] - 45;
                int y = ((MouseInput) input).y;
                if (((MouseInput) input).which == 0 &&
                        y > start && y < start + 30) {
                    if (viewer.getComponent() instanceof Applet)
                        ((Applet) viewer.getComponent()).getAppletContext().showDocument(
                                new URL(d.copyrightLines[4]), "_new");
                    
                    return true;
                } else if (((MouseInput) input).which == 2 &&
                        ((y > start && y < start + 30) || hovering)) {
                    
                    // Also handled when leaving, so the one event that leaves the band resets
                    // status and cursor; later outside events fall through to false.
                    hovering = (y > start && y < start + 30);
                    if (viewer.getComponent() instanceof Applet)
                        ((Applet) viewer.getComponent()).showStatus(hovering ? d.copyrightLines[4] : "");
                    viewer.getComponent().setCursor(Cursor.getPredefinedCursor(hovering ?
                            Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
                    return true;
                }
            } catch (Exception e) { /* ignored; fall through. */ }
        }
        
        return false;
    }
    
    public void setViewer(SylaLinViewer newViewer) {
        if (viewer != null) {
            viewer.getDeviceListener().removeDeviceObserver(this, "MouseInput");
        }
        
        viewer = newViewer;
        
        if (viewer != null) {
            viewer.getDeviceListener().addDeviceObserver(this, "MouseInput", null);
        }
    }
    
    protected void finalize() throws Throwable {
        if (viewer != null) {
            viewer.getDeviceListener().removeDeviceObserver(this, "MouseInput");
        }
    }
}
