/*
 * Reads and writes the chosen language code in the private "MyPreference" preferences file.
 */
package com.midazo.fafa789.adapter

import android.content.Context

class MyPreference(context: Context) {

    private val preference = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE)

    fun getLanguage(): String? {
        // Returns "en" when no language has been saved yet.
        return preference.getString("language", "en")
    }

    fun setLanguage(lang: String) {
        preference.edit().putString("language", lang).apply()
    }
}
