/*
 * Extension helpers that let an activity show a short toast or a message dialog. The dialog
 * ignores back presses and outside taps, and its only button, labelled from R.string.cancel,
 * dismisses it.
 */
package ru.draralor.automap.driver

import android.app.AlertDialog
import android.content.Context
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

fun AppCompatActivity.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun AppCompatActivity.alertDialog(message: String) {
    val builder = AlertDialog.Builder(this)
    builder.setMessage(message)
            .setCancelable(false)
    builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
    builder.create()
    builder.show()
}

/**
 * Same dialog, but built on the given context. The button label still comes from this activity's
 * resources.
 */
fun AppCompatActivity.alertDialog(context: Context, message: String) {
    val builder = AlertDialog.Builder(context)
    builder.setMessage(message)
            .setCancelable(false)
    builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
    builder.create()
    builder.show()
}
