/*
 * Displays a stored payment card read-only in a CardForm and dismisses itself after a countdown,
 * showing the remaining seconds on a circular progress bar. The countdown length comes from the
 * "tagPref_displayIDNSecondes" preference. newInstance stores the card values in static fields;
 * onCreateView copies them into disabled fields and starts the timer, and the share button sends
 * the same values through ShareHelper. onDismiss cancels the timer and resets the delegate
 * activity to its NONE status or access mode.
 */
package com.lorrobex.app.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.braintreepayments.cardform.view.CardForm;
import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.BaseActivity;
import com.lorrobex.app.CardMode;
import com.lorrobex.app.LabelListActivity;
import com.lorrobex.utilities.ShareHelper;
import com.sage42.android.view.ui.CircularProgressBar;

import java.math.BigDecimal;

public class CardDisplayDialog extends DialogFragment {


    /**
     * These are static rather than per-instance. They stay set when the system recreates the
     * fragment in the same process, but each newInstance call overwrites them for every instance.
     */
    private static String label;
    private static String identifier;
    private static String cardNumber;
    private static String expirationMonth;
    private static String expirationYear;
    private static String cvv;

    private AppCompatActivity delegate;
    protected CardForm cardForm;
    /**
     * Kept so that onDismiss can cancel it; otherwise the timer would keep ticking and run
     * onFinish after the dialog is gone.
     */
    private CountDownTimer countDownTimer;

    public static CardDisplayDialog newInstance(AppCompatActivity delegate,
                                                String label,
                                                String identifier,
                                                String cardNumber,
                                                String expirationMonth,
                                                String expirationYear,
                                                String cvv){

        CardDisplayDialog cardDisplayDialog = new CardDisplayDialog();

        // The delegate is an instance field, unlike the card values, so it is lost on recreation
        // and restored in onCreateView from getActivity().
        cardDisplayDialog.setDelegate(delegate);

        CardDisplayDialog.label = label;
        CardDisplayDialog.identifier = identifier;
        CardDisplayDialog.cardNumber = cardNumber;
        CardDisplayDialog.expirationMonth = expirationMonth;
        CardDisplayDialog.expirationYear = expirationYear;
        CardDisplayDialog.cvv = cvv;

        return cardDisplayDialog;
    }

    /**
     * Setup and start the loop countdown before dismissing the dialog
     *
     * @param v view where progressBar is
     */
    private void startCountdown(View v) {

        //retrieve the countdown time in preferences
        SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(delegate.getApplicationContext());
        // The duration is stored as a string, and the default "5" gives a five-second display. A
        // non-numeric value makes the parseInt below throw NumberFormatException.
        String durationCountdown = customSharedPreference.getString("tagPref_displayIDNSecondes", "5");

        Log.d(getClass().getSimpleName(), "Count down starts: " + durationCountdown);

        //parse the integer value for the countdown duration
        int duration = Integer.parseInt(durationCountdown);

        final CircularProgressBar c = (CircularProgressBar) v.findViewById(R.id.countdown);
        // The bar's maximum is in seconds, the same unit as the value set on each tick, so the bar
        // drains from full to empty.
        c.setMax(duration);

        // The total time is in milliseconds, with a tick every 200 ms. For the default of 5 this
        // is 5000 ms, or about 25 ticks.
        countDownTimer = new CountDownTimer(duration * 1000, 200) {

            public void onTick(long millisUntilFinished) {

                // BigDecimal.valueOf(ms, 3) shifts the value three decimal places to turn
                // milliseconds into seconds; for example, 3400 becomes 3.4 on a maximum of 5.
                // Updates are skipped once the dialog is gone or hidden.
                if (getDialog() != null && getDialog().isShowing())
                    c.setProgress(BigDecimal.valueOf(millisUntilFinished, 3).doubleValue());

            }

            public void onFinish() {

                // Any exception, such as one from dismissing after the activity has saved its
                // state, is logged instead of crashing the app.
                try {

                    c.setProgress(0.0);

                    CardDisplayDialog.this.dismiss();

                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Exception", e);
                }
            }
        }.start();
    }




    /**
     * delegate setter
     * @param delegate : represent the delegate use in the dialog
     */
    public void setDelegate(AppCompatActivity delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (delegate == null) delegate = (AppCompatActivity) getActivity(); // recreated by the system: its hosting screen
        View v = inflater.inflate(R.layout.card_form_display, container);


        // Card form config

        cardForm = (CardForm) v.findViewById(R.id.card_form);

        // Uses the same required fields as CardFormDialog so the display matches the entry form.
        // All fields are then disabled, because this dialog only shows values.
        cardForm.identifierRequired(true)
                .labelRequired(true)
                .cardRequired(true)
                .expirationRequired(true)
                .cvvRequired(true)
                .postalCodeRequired(false)
                .mobileNumberRequired(false)
                .setup(delegate);

        cardForm.getLabelEditText().setEnabled(false);
        cardForm.getIdentifierEditText().setEnabled(false);
        cardForm.getCardEditText().setEnabled(false);
        cardForm.getExpirationDateEditText().setEnabled(false);
        cardForm.getCvvEditText().setEnabled(false);


        // With hint animation turned off, the labels stay in place when setText fills the fields
        // below.
        cardForm.getLabelLayout().setHintAnimationEnabled(false);
        cardForm.getIdentifierLayout().setHintAnimationEnabled(false);
        cardForm.getCardNumberLayout().setHintAnimationEnabled(false);
        cardForm.getExpirationLayout().setHintAnimationEnabled(false);
        cardForm.getCvvLayout().setHintAnimationEnabled(false);


        cardForm.getLabelEditText().setText(label);
        cardForm.getIdentifierEditText().setText(identifier);
        cardForm.getCardEditText().setText(cardNumber);
        // Month and year are joined with no separator; for example, "12" and "25" give "1225".
        cardForm.getExpirationDateEditText().setText(expirationMonth+expirationYear);
        cardForm.getCvvEditText().setText(cvv);






        // The share listener reads the static fields at click time, so it sends whatever values
        // the most recent newInstance call stored.
        ImageButton shareButton = (ImageButton)v.findViewById(R.id.button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // rebuild the expiration date parts
                String expirationDate = expirationMonth + "/" + expirationYear;

                // share the credit card parts
                ShareHelper.shareTextParts(delegate,
                        identifier,
                        cardNumber,
                        expirationDate,
                        cvv);
            }
        });


        // start the countdown to dismiss the screen
        startCountdown(v);


        return v;


    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The timer is null when the dialog is dismissed before onCreateView has run. Cancelling
        // it stops further ticks and the pending onFinish.
        if (countDownTimer != null) countDownTimer.cancel();


        // The two checks are independent, so a delegate of both types is reset both ways, and any
        // other activity type gets no reset.
        if( delegate instanceof LabelListActivity ) {
            ((LabelListActivity) delegate).setStatus(LabelListActivity.Status.NONE);
        }

        if ( delegate instanceof BaseActivity ) {
            ((BaseActivity) delegate).setAccessMode(CardMode.AccessMode.NONE);
        }

    }
}
