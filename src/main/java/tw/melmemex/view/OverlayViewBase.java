/*
 * Base for overlay items that keep a PolylineView host and ask it for a redraw when notified.
 */
package tw.melmemex.view;

import tw.melmemex.utils.Taggable;

public class OverlayViewBase extends Taggable {

    private PolylineView hostView;

    protected void setHostView(PolylineView host) {
        hostView = host;
    }

    protected void notifyHostView() {
        if (hostView != null) {
            hostView.requestRedraw();
        }
    }

}
