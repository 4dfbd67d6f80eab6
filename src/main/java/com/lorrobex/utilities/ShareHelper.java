/*
 * Sends text to other apps through the system share chooser as a plain-text ACTION_SEND intent.
 * The intent has a fixed subject and a chooser title taken from the app's resources. The text is
 * built from the given parts separated by newlines.
 */
package com.lorrobex.utilities;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.freemindtronic.evitagnfc.R;

/**
 * Shares text through the system share chooser
 */
public class ShareHelper {
    public static void shareText(AppCompatActivity activity, String prefix, String data) {
        // Java string concatenation writes null as "null", so a prefix "A" with a null data gives
        // "A\nnull".
        String text = prefix + "\n" + data;

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "EVITAG NFC Info");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

        // Wrapping the intent in a chooser makes the user pick a target app each time instead of
        // using a default.
        activity.startActivity(Intent.createChooser(sharingIntent, activity.getResources().getString(R.string.share)));
    }

    public static void shareTextParts(AppCompatActivity activity, String prefix, String data1, String data2,
                                      String data3) {
        // The prefix and three parts are joined with single newlines, so the result always has
        // four lines; for example, "P", "x", "y", "z" gives "P\nx\ny\nz".
        String text = prefix + "\n" + data1 + "\n" + data2 + "\n" + data3;

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "EVITAG NFC Info");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

        activity.startActivity(Intent.createChooser(sharingIntent, activity.getResources().getString(R.string.share)));
    }
}
