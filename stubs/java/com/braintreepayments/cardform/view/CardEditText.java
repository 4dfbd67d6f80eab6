// Stand-in for the app's fork of the Braintree card-form library (not served by a registry): the card number
// field; reports the brand detected from what is typed.
package com.braintreepayments.cardform.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.braintreepayments.cardform.utils.CardType;

public class CardEditText extends EditText implements TextWatcher {

    public interface OnCardTypeChangedListener {
        void onCardTypeChanged(CardType cardType);
    }

    private CardType cardType = CardType.EMPTY;
    private OnCardTypeChangedListener listener;

    public CardEditText(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length cap is fixed at 19 digits. The Braintree view resets its length limit to the
        // detected brand's maximum and spaces the digits as typed; this stub does neither.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
        addTextChangedListener(this);
    }

    public void setOnCardTypeChangedListener(OnCardTypeChangedListener listener) {
        this.listener = listener;
    }

    public CardType getCardType() {
        return cardType;
    }

    @Override
    public void afterTextChanged(Editable s) {
        CardType type = CardType.forCardNumber(s.toString());
        if (type != cardType) {
            cardType = type;
            if (listener != null) {
                listener.onCardTypeChanged(type);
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
