/*
 * Reads and writes app settings in the default shared preferences, each under its own fixed key:
 * night mode, text font size, latest poem id, interstitial count, a new-version alert id, and an
 * annual retrospective stored as Gson JSON. Every writer ends with apply, so later reads see the
 * new value at once while the disk write runs in the background. Callers share the single instance
 * held by the companion. Night mode takes two steps: setNightMode only stores the choice, and
 * applyNightMode reads it back and hands it to AppCompatDelegate.
 */
package ixveria.com.br.meupoema.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ixveria.com.br.meupoema.models.AnnualRetrospective

class AppPreferences private constructor() {

    //Night mode
    private var nightMode = false

    /**
     * Holds the last id passed to setNewVersionAlert; this class only writes it.
     */
    private var newVersionAlert = 0

    //Load preferences from file------------------------------------------------
    //Return true if user is using nightModel
    private fun loadNightMode(context: Context): Boolean {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Defaults to false, so light mode is used until a choice has been saved.
        nightMode = preferences.getBoolean("NIGHT_MODE", false)
        return nightMode
    }

    fun clearAnnualRetrospective(context: Context?) {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.remove("ANNUAL_RETROSPECTIVE_DATA")
        editor.apply()
    }

    fun getAnnualRetrospective(context: Context?): AnnualRetrospective? {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Returns null when the key is absent, when the string is empty, or when Gson throws while
        // parsing.
        if (preferences.contains("ANNUAL_RETROSPECTIVE_DATA")) {
            val retrospectiveData = preferences.getString("ANNUAL_RETROSPECTIVE_DATA", "")
            if (retrospectiveData!!.length > 0) {
                try {
                    return Gson()
                        .fromJson(
                            retrospectiveData, object : TypeToken<AnnualRetrospective?>() {}.type)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
        return null
    }

    fun getTextFontSize(context: Context?): Int {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // 16 is returned until saveTextFontSize stores another size.
        return preferences.getInt("TEXT_FONT_SIZE", 16)
    }

    //Get latest poem id
    fun getLatestPoemId(context: Context?): Int {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Returns 0 until saveLatestPoemId has stored an id.
        return preferences.getInt("LATEST_POEM_ID", 0)
    }
    //--------------------------------------------------------------------------
    //Save preferences into file------------------------------------------------
    //Save annual retrospective data
    fun saveAnnualRetrospective(context: Context?, retrospective: AnnualRetrospective?) {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putString("ANNUAL_RETROSPECTIVE_DATA",
            Gson()
                .toJson(retrospective))
        editor.apply()
    }

    //Save the interstitial total counter
    fun saveInterstitialCount(context: Context?, count: Int) {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putInt("INTERSTITIAL_COUNT", count)
        editor.apply()
    }

    //Save the preferred text size
    fun saveTextFontSize(context: Context?, textSize: Int) {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putInt("TEXT_FONT_SIZE", textSize)
        editor.apply()
    }

    //Save latest poem id
    fun saveLatestPoemId(context: Context?, poemId: Int) {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putInt("LATEST_POEM_ID", poemId)
        editor.apply()
    }

    //Set user preferences-------------------------------------------------------
    //Set if user choose to use night mode
    fun setNightMode(context: Context?, nightModeChoice: Boolean) {
        // This changes the field and the stored value only; the theme changes once applyNightMode
        // runs.
        nightMode = nightModeChoice
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putBoolean("NIGHT_MODE", nightModeChoice)
        editor.apply()
    }

    fun applyNightMode(context: Context) {
        // Reads the stored value rather than the field, so a choice saved by setNightMode is
        // picked up. instance is this same object, since the constructor is private.
        if (instance.loadNightMode(context)) {
            //Use night mode
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            //Use light mode
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    companion object {
        /**
         * Created eagerly when the class loads. It is the only instance, because the constructor
         * is private.
         */
        val instance = AppPreferences()
    }

    //Save the new version alert value
    fun setNewVersionAlert(context: Context?, rawId: Int) {
        newVersionAlert = rawId
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putInt("NEW_VERSION_ALERT", newVersionAlert)
        editor.apply()
    }
}
