/*
 * Collects a new payment card in a CardForm and pushes its values into the hosting activity as
 * soon as the form becomes valid. CardForm reports through three listener callbacks. When the form
 * becomes valid, label, identifier, number, expiry and CVV are copied into the delegate and it
 * switches to WRITE_CC or EDIT; when validity is lost or the dialog is dismissed, it switches back
 * to NONE. The save button only validates the form and turns on the delegate's progress indicator.
 * The delegate can be a BaseActivity or a LabelListActivity, and it is checked with instanceof on
 * each call.
 */
package com.lorrobex.app.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.braintreepayments.cardform.OnCardFormSubmitListener;
import com.braintreepayments.cardform.OnCardFormValidListener;
import com.braintreepayments.cardform.utils.CardType;
import com.braintreepayments.cardform.view.CardEditText;
import com.braintreepayments.cardform.view.CardForm;
import com.braintreepayments.cardform.view.SupportedCardTypesView;
import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.BaseActivity;
import com.lorrobex.app.CardMode;
import com.lorrobex.app.LabelListActivity;

public class CardFormDialog extends DialogFragment implements OnCardFormSubmitListener, OnCardFormValidListener, CardEditText.OnCardTypeChangedListener {

    // cardForm config
    protected CardForm cardForm;
    /**
     * These icons fill the supported-types row, and the full set is restored whenever the typed
     * number no longer matches a type.
     */
    private static final CardType[] supportedCardTypes = {CardType.VISA, CardType.MASTERCARD, CardType.DISCOVER, CardType.AMEX, CardType.DINERS_CLUB, CardType.JCB, CardType.MAESTRO, CardType.UNIONPAY};
    private SupportedCardTypesView cardTypesView;
    private AppCompatActivity delegate;

    public static CardFormDialog newInstance(AppCompatActivity delegate){

        CardFormDialog cardFormDialog = new CardFormDialog();
        cardFormDialog.setDelegate(delegate);

        return cardFormDialog;
    }

    @Override
    public void onCardFormSubmit() {
        // On an invalid form, validate() is called to flag the failing fields, and no mode is
        // changed.
        if (cardForm.isValid()) {

            if ( delegate instanceof BaseActivity ) {
                ((BaseActivity) delegate).setAccessMode(CardMode.AccessMode.WRITE_CC);
            }

            if ( delegate instanceof LabelListActivity ) {
                ((LabelListActivity) delegate).setStatus(LabelListActivity.Status.EDIT);
            }

        }else {
            cardForm.validate();
        }
    }

    @Override
    public void onCardTypeChanged(CardType cardType) {
        // EMPTY means no type has been recognised yet, so every supported icon is shown again;
        // otherwise only the detected type is highlighted.
        if(cardType == CardType.EMPTY){
            cardTypesView.setSupportedCardTypes(supportedCardTypes);
        }else{
            cardTypesView.setSelected(new CardType[]{cardType});
        }
    }

    @Override
    public void onCardFormValid(boolean formValid) {

        // Each true call copies all six values again, so the delegate holds the values from the
        // most recent valid state.
        if ( formValid ) {

            if ( delegate instanceof BaseActivity ) {
                ((BaseActivity) delegate).setAccessMode(CardMode.AccessMode.WRITE_CC);
                ((BaseActivity) delegate).setCardLabel(cardForm.getCardLabel());
                ((BaseActivity) delegate).setCardIdentifier(cardForm.getCardIdentifier());
                ((BaseActivity) delegate).setCardNumber(cardForm.getCardNumber());
                ((BaseActivity) delegate).setCardExpirationMonth(cardForm.getExpirationMonth());
                ((BaseActivity) delegate).setCardExpirationYear(cardForm.getExpirationYear());
                ((BaseActivity) delegate).setCardCvv(cardForm.getCvv());
            }

            // This check runs independently of the BaseActivity one, so a delegate of both types
            // receives the values through both sets of setters.
            if( delegate instanceof LabelListActivity ){
                ((LabelListActivity)delegate).setStatus(LabelListActivity.Status.EDIT);
                ((LabelListActivity) delegate).setCardLabel(cardForm.getCardLabel());
                ((LabelListActivity) delegate).setCardIdentifier(cardForm.getCardIdentifier());
                ((LabelListActivity) delegate).setCardNumber(cardForm.getCardNumber());
                ((LabelListActivity) delegate).setCardExpMonth(cardForm.getExpirationMonth());
                ((LabelListActivity) delegate).setCardExpYear(cardForm.getExpirationYear());
                ((LabelListActivity) delegate).setCardCvv(cardForm.getCvv());
            }

        }else{

            // Losing validity resets the mode to NONE but leaves the previously copied values in
            // the delegate.
            if( delegate instanceof BaseActivity ) {
                ((BaseActivity) delegate).setAccessMode(CardMode.AccessMode.NONE);
            }

            if( delegate instanceof LabelListActivity ) {
                ((LabelListActivity) delegate).setStatus(LabelListActivity.Status.NONE);
            }
        }
    }

    /**
     *
     * @return delegate of the dialog
     */
    public AppCompatActivity getDelegate() {
        return delegate;
    }

    /**
     * setter of Delegate
     * @param delegate represent the delegate use in the dialog
     */
    public void setDelegate(AppCompatActivity delegate) {
        // delegate.toString() runs before the assignment, so a null delegate throws
        // NullPointerException here.
        Log.d(getClass().getSimpleName(), "setting delegate: " + delegate.toString());

        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (delegate == null) delegate = (AppCompatActivity) getActivity(); // recreated by the system: its hosting screen
        View view = inflater.inflate(R.layout.card_form, container);

        // Card Icon
        cardTypesView = (SupportedCardTypesView) view.findViewById(R.id.supported_card_types);
        // The icons are set before the form so that the full row is visible before any number is
        // typed.
        cardTypesView.setSupportedCardTypes(supportedCardTypes);


        // Card form config

        cardForm = (CardForm) view.findViewById(R.id.card_form);

        // setup receives the delegate, which the fallback above fills in after the system
        // recreates the fragment.
        cardForm.identifierRequired(true)
                .labelRequired(true)
                .cardRequired(true)
                .expirationRequired(true)
                .cvvRequired(true)
                .postalCodeRequired(false)
                .mobileNumberRequired(false)
                .setup(delegate);

        // These three registrations drive the delegate's mode; without them only the save button
        // would react.
        cardForm.setOnCardFormSubmitListener(this);
        cardForm.setOnCardTypeChangedListener(this);
        cardForm.setOnCardFormValidListener(this);


        // Card scanning through the toolbar menu is offered only up to API 25 (N_MR1), and only
        // when scanning is reported as available.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
        {
            setHasOptionsMenu(true);
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.card_form_toolbar);

            if (cardForm.isCardScanningAvailable()) {

                toolbar.inflateMenu(R.menu.card_io);

                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean Result = false;

                        if (item.getItemId() == R.id.card_io_item) {
                            // The scan is started against the delegate activity rather than this
                            // fragment, so it runs from that activity.
                            cardForm.scanCard(getDelegate());
                            Result = true;
                        }
                        return Result;
                    }
                });
            }
        }


        Button SaveCreditCard = (Button)view.findViewById(R.id.BTN_SaveCreditCard);
        SaveCreditCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // validate() flags the invalid fields first, and isValid() then decides whether to
                // go on.
                cardForm.validate();

                if ( cardForm.isValid()) {



                    // A delegate that is not a BaseActivity must be a LabelListActivity, because
                    // it is cast without a check.
                    if( getDelegate() instanceof BaseActivity ){
                        ((BaseActivity)getDelegate()).showProgress(true, null);
                    }else {
                        ((LabelListActivity) getDelegate()).showProgress(true, null);
                    }
                }

            }
        });


        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);



        // Every dismissal resets the delegate to NONE, whatever state the validity callbacks left
        // it in.
        if ( delegate instanceof BaseActivity ) {
            ((BaseActivity) delegate).setAccessMode(CardMode.AccessMode.NONE);
        }

        if( delegate instanceof LabelListActivity ){
            ((LabelListActivity) delegate).setStatus(LabelListActivity.Status.NONE);
        }
    }
}
