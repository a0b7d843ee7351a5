/*
 * Starts the GPS service after the device boots, but only when a login and password are already
 * saved in preferences.
 */
package ru.draralor.automap.driver.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log

import com.draralor.automap.gpsservice.GpsManager

import ru.draralor.automap.driver.mapswithme.maps.MwmApplication
import ru.draralor.automap.driver.preferences.Prefs

class AutoStartGpsserviceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val login = Prefs.getLogin()
        val password = Prefs.getPassword()
        Log.i("AutoStartGpsservice", "$login")
        // Other broadcasts are ignored, and TextUtils.isEmpty treats null as empty, so a missing
        // login or password also blocks the start.
        if (Intent.ACTION_BOOT_COMPLETED == intent.action
                && !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
            Log.i("AutoStartGpsservice", "Запускаю сервис")
            GpsManager.start(MwmApplication.get().applicationContext)
        }
    }
}
