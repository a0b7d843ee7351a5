/*
 * Help screen whose buttons open the dialer, open a website, or switch login into demo mode. The
 * call and site clicks record a metric at once through Metrics.sendMetric. The demo click records
 * one only after three checks pass: GPS enabled, network enabled and an active connection. The
 * demo choice is passed on only through the static LoginActivity.IsDemo flag, set just before the
 * activity finishes.
 */
package ru.draralor.automap.driver.activities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.widget.Button

import ru.draralor.automap.driver.Metrics
import ru.draralor.automap.driver.R
import ru.draralor.automap.driver.alertDialog
import ru.draralor.automap.driver.popups.dialogs.GPSAlertDialog
import ru.draralor.automap.driver.popups.dialogs.NetworkAlertDialog
import ru.draralor.automap.driver.utils.NetworkUtil

class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        (findViewById(R.id.call_btn) as Button).setOnClickListener {
            Metrics.sendMetric("Call button click")
            val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val phoneType = tm.phoneType
            // Devices without telephony report PHONE_TYPE_NONE and get an error dialog instead of
            // a dial intent.
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                alertDialog(getString(R.string.error_phone))
            } else {
                val numberPhone = getString(R.string.number_phone)
                // ACTION_DIAL only fills in the dialer and places no call. The resource string is
                // parsed as-is, so it must carry its own scheme.
                val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse(numberPhone))
                startActivity(callIntent)
            }
        }

        (findViewById(R.id.site_btn) as Button).setOnClickListener {
            Metrics.sendMetric("Site button click")
            val url = Uri.parse(getString(R.string.url_site))
            val launchBrowser = Intent(Intent.ACTION_VIEW, url)
            startActivity(launchBrowser)
        }

        (findViewById(R.id.demo_btn) as Button).setOnClickListener {
            // The check short-circuits. With GPS off, only the GPS dialog appears, and the network
            // check runs only once GPS passes.
            if (!checkGPS() || !checkNetwork()) {
                return@setOnClickListener
            }
            // Beyond the network being enabled, this needs an active network. A null
            // activeNetworkInfo means no connection, so the user gets a message instead.
            if (isNetworkConnected()) {
                Metrics.sendMetric("Demo button click")
                LoginActivity.IsDemo = true
                finish()
            } else {
                alertDialog(getString(R.string.no_internet_connection_detected))
            }
        }
    }

    /**
     * Shows GPSAlertDialog and returns false so the caller just stops. Returns true, showing
     * nothing, when GPS is enabled.
     */
    private fun checkGPS(): Boolean {
        if (!NetworkUtil.isGPSEnabled()) {
            GPSAlertDialog().create(this).show()
            return false
        }
        return true
    }

    /**
     * Same contract as checkGPS, using NetworkAlertDialog.
     */
    private fun checkNetwork(): Boolean {
        if (!NetworkUtil.isNetWorkEnabled()) {
            NetworkAlertDialog().create(this).show()
            return false
        }
        return true
    }

    private fun isNetworkConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo != null
    }
}
