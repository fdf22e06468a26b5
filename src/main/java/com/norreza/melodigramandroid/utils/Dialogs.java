/*
 * Builds and shows a one-button alert over the given Activity; nothing is returned, so the caller
 * keeps no handle to dismiss it.
 */
package com.norreza.melodigramandroid.utils;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Simple alert dialogs.
 */
public class Dialogs {

    /**
     * Shows an alert with the title, the message and an OK button that closes it.
     */
    public static void showDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
