// Stand-in for the ad service, which is not rebuilt: the banner container is left empty and hidden.
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdBanner {

    /** Leaves the banner container (which may be null) empty and GONE. */
    public static void load(Activity activity, LinearLayout container) {
        // A null container is skipped, so load can be called for a screen that has no banner slot.
        if (container != null) {
            container.removeAllViews();
            // GONE is used rather than INVISIBLE, so the emptied slot takes no layout space.
            container.setVisibility(View.GONE);
        }
    }

    /** Nothing to refresh without an ad service. */
    public static void refresh() {
    }
}
