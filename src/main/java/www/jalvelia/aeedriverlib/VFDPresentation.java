/*
 * Adds nothing to Presentation; constructing one only ties its window to the given display.
 */
package www.jalvelia.aeedriverlib;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

/** The customer display (VFD) window shown on a secondary display. */
public class VFDPresentation extends Presentation {
    public VFDPresentation(Context context, Display display) {
        super(context, display);
    }
}
