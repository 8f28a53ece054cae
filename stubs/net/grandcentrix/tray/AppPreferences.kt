// Stand-in for the Tray library's AppPreferences, which no registry here serves: the members that
// Util calls, stored in the app's SharedPreferences, so that values outlive the instance and a restart.
package net.grandcentrix.tray

import android.content.Context

class AppPreferences(context: Context?) {
    private val preferences = context!!.getSharedPreferences("tray", Context.MODE_PRIVATE)

    fun put(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun put(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun put(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)
}
