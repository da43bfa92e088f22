/*
 * Builds a context whose resources use a given language. wrap copies the current configuration,
 * sets the locale from the language code and wraps the derived context.
 */
package com.midazo.fafa789.adapter

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

class WrapperLanguage(base: Context) : ContextWrapper(base) {

    companion object {
        fun wrap(context: Context, lang: String): ContextWrapper {
            // The configuration is copied so the locale change applies only to the new context.
            val config = Configuration(context.resources.configuration)
            config.setLocale(Locale(lang))
            return WrapperLanguage(context.createConfigurationContext(config))
        }
    }
}
