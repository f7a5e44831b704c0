package com.obrovio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Keeps the language chosen in the app (SharedPreferences) and gives contexts in that language.
 * Activities wrap their base context with {@link #onAttach(Context)}.
 */
public class LocaleHelper {

    private static final String PREFERENCES = "LocaleHelper";
    private static final String SELECTED_LANGUAGE = "SelectedLanguage";

    /**
     * The context in the language saved last (the device language when none was saved).
     */
    public static Context onAttach(Context context) {
        // getLanguage() gives the language only, without the region.
        String language = getPreferences(context).getString(SELECTED_LANGUAGE, Locale.getDefault().getLanguage());
        return updateResources(context, language);
    }

    /**
     * Saves the language code ("es", "pt_BR", "en-US") and returns the context in that language;
     * it also becomes the default locale of the process.
     */
    public static Context setLocale(Context context, String language) {
        // apply writes to disk later, but the new value can be read back at once.
        getPreferences(context).edit().putString(SELECTED_LANGUAGE, language).apply();
        return updateResources(context, language);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static Context updateResources(Context context, String language) {
        // forLanguageTag expects '-' separators, so "pt_BR" becomes "pt-BR".
        Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
        // Formats created with the default locale after this point follow this language.
        Locale.setDefault(locale);
        // A copy is used so the original context's configuration is not changed.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Sets right-to-left layout for languages written that way.
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }
}
