// Stand-in for the app's fork of the Braintree card-form library (not served by a registry): form submit listener.
package com.braintreepayments.cardform;

public interface OnCardFormSubmitListener {

    /** The keyboard's done action was pressed on the form's last field. */
    void onCardFormSubmit();
}
