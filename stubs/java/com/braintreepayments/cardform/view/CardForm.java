// Stand-in for the app's fork of the Braintree card-form library (not served by a registry): a card form with
// label, card holder identifier, card number, expiry (MMYY) and CVV fields, each in a TextInputLayout.
package com.braintreepayments.cardform.view;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braintreepayments.cardform.OnCardFormSubmitListener;
import com.braintreepayments.cardform.OnCardFormValidListener;
import com.braintreepayments.cardform.utils.CardType;

import java.util.Calendar;

public class CardForm extends LinearLayout implements TextWatcher {

    private boolean labelRequired, identifierRequired, cardRequired, expirationRequired, cvvRequired;
    private EditText labelEdit, identifierEdit, expirationEdit, cvvEdit;
    private CardEditText cardEdit;
    private TextInputLayout labelLayout, identifierLayout, cardLayout, expirationLayout, cvvLayout;
    private CardEditText.OnCardTypeChangedListener cardTypeChangedListener;
    private OnCardFormSubmitListener submitListener;
    private OnCardFormValidListener validListener;
    private boolean valid;

    public CardForm(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CardForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public CardForm(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    /** Label field shown and required. */
    public CardForm labelRequired(boolean required) {
        labelRequired = required;
        return this;
    }

    /** Card holder identifier field shown and required. */
    public CardForm identifierRequired(boolean required) {
        identifierRequired = required;
        return this;
    }

    /** Card number field shown and required. */
    public CardForm cardRequired(boolean required) {
        cardRequired = required;
        return this;
    }

    /** Expiry (MMYY) field shown and required. */
    public CardForm expirationRequired(boolean required) {
        expirationRequired = required;
        return this;
    }

    /** CVV field shown and required. */
    public CardForm cvvRequired(boolean required) {
        cvvRequired = required;
        return this;
    }

    /** Postal code field: this form has none (the app passes false). */
    public CardForm postalCodeRequired(boolean required) {
        // The argument is ignored and there is no postal code field, whereas the Braintree form
        // shows and validates a postal code field when passed true.
        return this;
    }

    /** Mobile number field: this form has none (the app passes false). */
    public CardForm mobileNumberRequired(boolean required) {
        // The argument is ignored here too; the Braintree form adds mobile number fields when
        // passed true.
        return this;
    }

    /** Builds the required fields, in the activity's (AppCompat) theme. */
    public void setup(Activity activity) {
        // Fields that are not required are never created here, so their edit text and layout
        // getters return null. The Braintree form inflates every field from a layout and hides the
        // unused ones. Unlike it, this stub does not set FLAG_SECURE on the activity window.
        removeAllViews();
        if (labelRequired) {
            labelEdit = new EditText(activity);
            labelLayout = addField(labelEdit, "Label", InputType.TYPE_CLASS_TEXT, 0);
        }
        if (identifierRequired) {
            identifierEdit = new EditText(activity);
            identifierLayout = addField(identifierEdit, "Card holder", InputType.TYPE_CLASS_TEXT, 0);
        }
        if (cardRequired) {
            cardEdit = new CardEditText(activity);
            cardEdit.setOnCardTypeChangedListener(new CardEditText.OnCardTypeChangedListener() {
                @Override
                public void onCardTypeChanged(CardType cardType) {
                    if (cardTypeChangedListener != null) {
                        cardTypeChangedListener.onCardTypeChanged(cardType);
                    }
                }
            });
            cardLayout = addField(cardEdit, "Card number", InputType.TYPE_CLASS_NUMBER, 19);
        }
        if (expirationRequired) {
            expirationEdit = new EditText(activity);
            expirationLayout = addField(expirationEdit, "Expiration (MMYY)", InputType.TYPE_CLASS_NUMBER, 4);
        }
        if (cvvRequired) {
            cvvEdit = new EditText(activity);
            cvvLayout = addField(cvvEdit, "CVV", InputType.TYPE_CLASS_NUMBER, 4);
        }
        if (getChildCount() > 0) {
            EditText last = ((TextInputLayout) getChildAt(getChildCount() - 1)).getEditText();
            last.setImeOptions(EditorInfo.IME_ACTION_DONE);
            last.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE && submitListener != null) {
                        submitListener.onCardFormSubmit();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private TextInputLayout addField(EditText edit, String hint, int inputType, int maxLength) {
        TextInputLayout layout = new TextInputLayout(edit.getContext());
        edit.setInputType(inputType);
        edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        if (maxLength > 0) {
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        edit.addTextChangedListener(this);
        layout.addView(edit);
        layout.setHint(hint);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return layout;
    }

    public void setOnCardFormSubmitListener(OnCardFormSubmitListener listener) {
        submitListener = listener;
    }

    public void setOnCardFormValidListener(OnCardFormValidListener listener) {
        validListener = listener;
    }

    public void setOnCardTypeChangedListener(CardEditText.OnCardTypeChangedListener listener) {
        cardTypeChangedListener = listener;
    }

    /** Card scanning available: no card scanner here. */
    public boolean isCardScanningAvailable() {
        // Always false here; the Braintree form reports whether the card.io scanner can read cards
        // with the camera.
        return false;
    }

    /** Starts a card scan: never offered (isCardScanningAvailable() is false). */
    public void scanCard(Activity activity) {
        // Only logs; the Braintree form launches the card.io scanning activity.
        Log.d(getClass().getSimpleName(), "card scanning not available");
    }

    /** Whether every required field is valid. */
    public boolean isValid() {
        return isLabelValid() && isIdentifierValid() && isCardNumberValid() && isExpirationValid() && isCvvValid();
    }

    /** Validates the form and shows an error on each invalid field. */
    public void validate() {
        if (labelRequired) {
            labelLayout.setError(isLabelValid() ? null : "Required");
        }
        if (identifierRequired) {
            identifierLayout.setError(isIdentifierValid() ? null : "Required");
        }
        if (cardRequired) {
            cardLayout.setError(isCardNumberValid() ? null : "Invalid card number");
        }
        if (expirationRequired) {
            expirationLayout.setError(isExpirationValid() ? null : "Invalid expiration date");
        }
        if (cvvRequired) {
            cvvLayout.setError(isCvvValid() ? null : "Invalid CVV");
        }
    }

    private boolean isLabelValid() {
        return !labelRequired || !getCardLabel().isEmpty();
    }

    private boolean isIdentifierValid() {
        return !identifierRequired || !getCardIdentifier().isEmpty();
    }

    private boolean isCardNumberValid() {
        return !cardRequired || cardEdit.getCardType().validate(getCardNumber());
    }

    private boolean isExpirationValid() {
        if (!expirationRequired) {
            return true;
        }
        String date = expirationEdit.getText().toString();
        if (!date.matches("[0-9]{4}")) {
            return false;
        }
        int month = Integer.parseInt(getExpirationMonth());
        int year = 2000 + Integer.parseInt(getExpirationYear());
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        return month >= 1 && month <= 12
                && (year > thisYear || (year == thisYear && month >= now.get(Calendar.MONTH) + 1));
    }

    private boolean isCvvValid() {
        if (!cvvRequired) {
            return true;
        }
        int length = cardRequired ? cardEdit.getCardType().getSecurityCodeLength() : 3;
        return getCvv().matches("[0-9]{" + length + "}");
    }

    public String getCardLabel() {
        return labelEdit.getText().toString().trim();
    }

    public String getCardIdentifier() {
        return identifierEdit.getText().toString().trim();
    }

    public String getCardNumber() {
        return cardEdit.getText().toString();
    }

    /** MM of the MMYY expiry. */
    public String getExpirationMonth() {
        String date = expirationEdit.getText().toString();
        return date.length() >= 2 ? date.substring(0, 2) : date;
    }

    /** YY of the MMYY expiry. */
    public String getExpirationYear() {
        String date = expirationEdit.getText().toString();
        return date.length() > 2 ? date.substring(2) : "";
    }

    public String getCvv() {
        return cvvEdit.getText().toString();
    }

    public EditText getLabelEditText() {
        return labelEdit;
    }

    public EditText getIdentifierEditText() {
        return identifierEdit;
    }

    public CardEditText getCardEditText() {
        return cardEdit;
    }

    public EditText getExpirationDateEditText() {
        return expirationEdit;
    }

    public EditText getCvvEditText() {
        return cvvEdit;
    }

    public TextInputLayout getLabelLayout() {
        return labelLayout;
    }

    public TextInputLayout getIdentifierLayout() {
        return identifierLayout;
    }

    public TextInputLayout getCardNumberLayout() {
        return cardLayout;
    }

    public TextInputLayout getExpirationLayout() {
        return expirationLayout;
    }

    public TextInputLayout getCvvLayout() {
        return cvvLayout;
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean nowValid = isValid();
        // The Braintree form calls the listener only when validity flips, so it makes no repeat
        // calls while the form stays valid.
        if (nowValid || nowValid != valid) {   // a valid form hands on every change
            valid = nowValid;
            if (validListener != null) {
                validListener.onCardFormValid(nowValid);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
