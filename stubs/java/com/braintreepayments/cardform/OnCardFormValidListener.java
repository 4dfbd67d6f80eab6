// Stand-in for the app's fork of the Braintree card-form library (not served by a registry): validity listener.
package com.braintreepayments.cardform;

public interface OnCardFormValidListener {

    /** The form went from invalid to valid or back. */
    void onCardFormValid(boolean valid);
}
