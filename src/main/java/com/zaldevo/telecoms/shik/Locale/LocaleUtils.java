/*
 * Applies a language code as the JVM default locale and to the resources of both the given context
 * and the application context.
 */
package com.zaldevo.telecoms.shik.Locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Makes a language the app's locale, for the given context and the application's.
 */
public class LocaleUtils {
    public static void initialize(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        apply(context.getResources(), locale);
        // Both are updated because an activity's resources and the application's resources hold
        // separate configurations.
        apply(context.getApplicationContext().getResources(), locale);
    }

    private static void apply(Resources resources, Locale locale) {
        // A copy is changed, and only updateConfiguration applies it.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
