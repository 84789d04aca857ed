/*
 * Gives the app's single theme resource and its app name as the title, whatever the arguments.
 */
package id.pritafen.laguindiaoffline;

import android.content.Context;

/**
 * The app's one theme and title.
 */
public class AppTheme {

    static int getId(Context context) {
        return R.style.AppTheme;
    }

    static String getTitle(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }
}
