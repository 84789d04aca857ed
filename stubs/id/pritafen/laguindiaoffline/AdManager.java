package id.pritafen.laguindiaoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad, so the banner layout
 * stays gone.
 */
public class AdManager {

    static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null)
            layout.setVisibility(View.GONE);
    }

    static void refresh() {
    }
}
