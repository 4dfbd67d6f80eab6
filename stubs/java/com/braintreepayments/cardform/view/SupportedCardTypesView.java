// Stand-in for the app's fork of the Braintree card-form library (not served by a registry): names the accepted
// card brands, the selected ones in full colour and the others dimmed.
package com.braintreepayments.cardform.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.braintreepayments.cardform.utils.CardType;

import java.util.Arrays;
import java.util.List;

public class SupportedCardTypesView extends TextView {

    private CardType[] supported = new CardType[0];

    public SupportedCardTypesView(Context context) {
        super(context);
    }

    public SupportedCardTypesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SupportedCardTypesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSupportedCardTypes(CardType... cardTypes) {
        supported = cardTypes;
        setSelected(cardTypes);
    }

    /**
     * Brands appear as plain text names, with unselected ones in light grey, whereas the Braintree
     * view draws each brand's icon and fades the unselected ones.
     */
    public void setSelected(CardType... cardTypes) {
        List<CardType> selected = Arrays.asList(cardTypes);
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (CardType type : supported) {
            if (text.length() > 0) {
                text.append("  ");
            }
            int start = text.length();
            text.append(type.name().replace('_', ' '));
            if (!selected.contains(type)) {
                text.setSpan(new ForegroundColorSpan(Color.LTGRAY), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(text);
    }
}
