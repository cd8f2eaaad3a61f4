package utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the app in the language it was last set to.
 */
public final class LocaleHelper {

    private static final String LANGUAGE = "language";

    private LocaleHelper() {
    }

    private static Configuration withLocale(Context context, Locale locale) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return config;
    }

    /**
     * Returns a context whose resources are in the stored language, or the given context when none
     * is stored.
     */
    public static Context wrap(Context context) {
        String language = Prefs.getString(context, LANGUAGE, null);
        if (language == null) return context;
        return context.createConfigurationContext(withLocale(context, new Locale(language)));
    }

    /**
     * Stores the language and applies it to the context's resources at once.
     */
    public static void setLocale(Context context, String language) {
        Prefs.putString(context, LANGUAGE, language);
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        res.updateConfiguration(withLocale(context, locale), res.getDisplayMetrics());
    }
}
