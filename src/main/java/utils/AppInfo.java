package utils;

import android.content.Context;

public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The application id, as the store knows the app.
     */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
