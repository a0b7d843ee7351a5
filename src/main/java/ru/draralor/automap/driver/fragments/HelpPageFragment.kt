/*
 * Builds one page of a three-page help screen, choosing its header, description and button action
 * from a page number passed in the arguments. newInstance stores the number in a Bundle, onCreate
 * reads it into currentPageNumber, and onCreateView fills the inflated layout and wires the button
 * to match. The first page opens a site URL, the second starts demo mode after GPS and network
 * checks, and the third opens the dialer. Failures are reported through modal dialogs built by the
 * private helpers.
 */
package ru.draralor.automap.driver.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import ru.draralor.automap.driver.Metrics
import ru.draralor.automap.driver.R
import ru.draralor.automap.driver.activities.LoginActivity
import ru.draralor.automap.driver.popups.dialogs.GPSAlertDialog
import ru.draralor.automap.driver.popups.dialogs.NetworkAlertDialog
import ru.draralor.automap.driver.utils.NetworkUtil

class HelpPageFragment : Fragment() {

    /**
     * These page numbers are matched against currentPageNumber in onCreateView, so they must agree
     * with the values passed to newInstance.
     */
    var PAGE_FIRST = 0
        private set
    val PAGE_SECOND = 1
    val PAGE_THIRD = 2

    /**
     * Holds the page chosen at creation; any value other than 0, 1 or 2 leaves the layout's
     * default texts and sets no click listener.
     */
    internal var currentPageNumber: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be built through newInstance so that arguments are set; if the key is
        // absent, getInt yields 0 and the first page is shown.
        currentPageNumber = arguments.getInt(ARGUMENT_PAGE_NUMBER)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so no layout parameters from the container are applied; the
        // casts below throw if inflation returned null.
        val view = inflater?.inflate(R.layout.fragment_new_help, null)
        val header = view?.findViewById<TextView>(R.id.header) as TextView
        val description = view?.findViewById<TextView>(R.id.description) as TextView
        val btn = view?.findViewById<Button>(R.id.btn) as Button
        when (currentPageNumber) {
            PAGE_FIRST -> {
                header.text = getString(R.string.header_1_help_activity)
                description.text = getString(R.string.description_1_help_activity)
                btn.text = getString(R.string.site_btn_help_activity)
                btn.setOnClickListener {
                    Metrics.sendMetric("Site button click")
                    val url = Uri.parse(getString(R.string.url_site))
                    val launchBrowser = Intent(Intent.ACTION_VIEW, url)
                    startActivity(launchBrowser)
                }
            }
            PAGE_SECOND -> {
                header.text = getString(R.string.header_2_help_activity)
                description.text = getString(R.string.description_2_help_activity)
                btn.text = getString(R.string.demo_btn_help_activity)
                btn.setOnClickListener {
                    // The && short-circuits: with GPS off, only the GPS dialog appears and the
                    // network check is skipped; both checks must pass before connectivity is
                    // tested.
                    if (checkGPS() && checkNetwork()) {
                        // The settings checks can pass while no network is active, so this second
                        // test shows the no-connection dialog instead of entering demo mode.
                        if(isNetworkConnected()){
                            Metrics.sendMetric("Demo button click")
                            // Demo mode is signalled through a static flag on LoginActivity, and
                            // the host activity is closed rather than a new one started.
                            LoginActivity.IsDemo = true
                            activity.finish()
                        } else {
                            alertDialog(getString(R.string.no_internet_connection_detected))
                        }
                    }
                }
            }
            PAGE_THIRD -> {
                header.text = getString(R.string.header_3_help_activity)
                description.text = getString(R.string.description_3_help_activity)
                btn.text = getString(R.string.call_btn_help_activity)
                btn.setOnClickListener {
                    Metrics.sendMetric("Call button click")
                    val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    val phoneType = telephonyManager.phoneType
                    // Devices without telephony report PHONE_TYPE_NONE and get an error dialog
                    // instead of a dial attempt.
                    if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                        alertDialog(getString(R.string.error_phone))
                    } else {
                        val numberPhone = getString(R.string.number_phone)
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse(numberPhone))
                        startActivity(callIntent)
                    }
                }
            }
        }
        return view
    }

    /**
     * Shows a message that cannot be dismissed by back or outside touch; the Cancel button is the
     * only way out.
     */
    private fun alertDialog(message: String) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
                .setCancelable(false)
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, id -> dialog.cancel() }
        builder.create()
        builder.show()
    }


    //Проверка, включен ли GPS, и выведение сообщения
    private fun checkGPS(): Boolean {
        // The dialog is shown as a side effect, so a false result also means the user has already
        // been prompted.
        var result = true
        if (!NetworkUtil.isGPSEnabled()) {
            GPSAlertDialog().create(activity).show()
            result = false
        }
        return result
    }

    /**
     * Follows the same pattern as checkGPS for the network setting: returns false and shows a
     * dialog when it is disabled.
     */
    private fun checkNetwork(): Boolean {
        var result = true
        if (!NetworkUtil.isNetWorkEnabled()) {
            NetworkAlertDialog().create(activity).show()
            result = false
        }
        return result
    }

    private fun isNetworkConnected(): Boolean {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any non-null active network counts as connected; no further connection state is
        // examined.
        return cm.activeNetworkInfo != null
    }

    companion object {

        internal var ARGUMENT_PAGE_NUMBER = "arg_page_number"
            private set

        /**
         * Packs the page number under ARGUMENT_PAGE_NUMBER so that onCreate can read it back,
         * including after the fragment is recreated.
         */
        internal fun newInstance(page: Int): HelpPageFragment {
            val pageFragment = HelpPageFragment()
            val arguments = Bundle()
            arguments.putInt(ARGUMENT_PAGE_NUMBER, page)
            pageFragment.arguments = arguments
            return pageFragment
        }
    }
}
