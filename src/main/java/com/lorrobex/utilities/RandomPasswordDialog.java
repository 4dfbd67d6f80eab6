/*
 * Generates random strings from a length and an entropy level, either silently or through a
 * dialog. The dialog loads the last saved length and level, checks the typed length and generates
 * a string on demand. It shows an entropy rating with three images. On validation it saves the
 * choices to the default preferences and hands the string to the registered StringCallback.
 */
package com.lorrobex.utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.security.RandomStringGenerator;

public class RandomPasswordDialog {
    private Context context;
    /**
     * Must be set through setListener before the user presses validate, because the validate
     * handler calls it without a null check.
     */
    private StringCallback listener;
    /**
     * These three fields are written by the generate handler and read by the validate handler, so
     * validate saves the values from the most recent successful generation.
     */
    private int length;
    private int entropyLevel;
    private String generated;

    public RandomPasswordDialog(Context context) {
        this.context = context;
    }

    /**
     * Builds a string directly from the saved preferences without any UI; when nothing is saved it
     * uses length 12 and level 3.
     */
    public String generateRandom() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int lastLength = prefs.getInt("randomGen_Length", 12);
        int lastLevel = prefs.getInt("randomGen_Type", 3);

        RandomStringGenerator generator = new RandomStringGenerator();
        generator.setLength(lastLength);
        generator.setLevel(lastLevel);
        return generator.generate();
    }

    public void showDialog(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_gen_random);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The dialog uses length 8 as its default when no length has been saved, while the level
        // default is 3 as above.
        int lastLength = prefs.getInt("randomGen_Length", 8);
        int lastLevel = prefs.getInt("randomGen_Type", 3);

        final EditText lengthField = (EditText) dialog.findViewById(R.id.ET_LongueurChaine);
        final EditText generatedField = (EditText) dialog.findViewById(R.id.ET_ChaineGenere);
        final RadioGroup entropyGroup = (RadioGroup) dialog.findViewById(R.id.RG_NiveauxEntropie);
        final ImageView result1 = (ImageView) dialog.findViewById(R.id.IMG_ResultEntropie1);
        final ImageView result2 = (ImageView) dialog.findViewById(R.id.IMG_ResultEntropie2);
        final ImageView result3 = (ImageView) dialog.findViewById(R.id.IMG_ResultEntropie3);
        final Button generateButton = (Button) dialog.findViewById(R.id.BTN_GenererChaine);
        final Button validateButton = (Button) dialog.findViewById(R.id.BTN_ValiderDialog);

        // Setup the listeners:

        lengthField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank text leaves the colour and button state as they were; any positive number
                // turns the text black and enables generate, and zero or a negative number turns
                // it red and disables it.
                if (!s.toString().trim().equals("")) {
                    int length = Integer.parseInt(s.toString());

                    if (length <= 0) {
                        lengthField.setTextColor(Color.RED);
                        generateButton.setEnabled(false);
                    } else {
                        lengthField.setTextColor(Color.BLACK);
                        generateButton.setEnabled(true);
                    }
                }
            }
        });

        // Set after the watcher is attached, so the watcher checks the saved length and sets the
        // initial button state.
        lengthField.setText(Integer.toString(lastLength));

        RadioButton lastButton;
        // Saved levels other than 1, 2 or 3 fall back to the first radio button.
        switch (lastLevel) {
            case 1:
                lastButton = (RadioButton) dialog.findViewById(R.id.RB_Entropie1);
                break;
            case 2:
                lastButton = (RadioButton) dialog.findViewById(R.id.RB_Entropie2);
                break;
            case 3:
                lastButton = (RadioButton) dialog.findViewById(R.id.RB_Entropie3);
                break;
            default:
                lastButton = (RadioButton) dialog.findViewById(R.id.RB_Entropie1);
        }
        entropyGroup.check(lastButton.getId());

        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton entropySelected;
                // Empty text does nothing; only lengths from 4 to 24 inclusive generate a string,
                // and any other length shows a toast.
                if (!lengthField.getText().toString().equals("")) {
                    length = Integer.parseInt(lengthField.getText().toString());

                    if (length >= 4 && length <= 24) {
                        int entropySelectedID = entropyGroup.getCheckedRadioButtonId();
                        entropySelected = (RadioButton) dialog.findViewById(entropySelectedID);
                        String entropyRadioButton = entropySelected.getText().toString();
                        // The level is the first character of the checked radio button's label, so
                        // a label beginning with "3" gives level 3; labels must start with a
                        // digit.
                        entropyLevel = Integer.parseInt(entropyRadioButton.substring(0, 1));

                        RandomStringGenerator generator = new RandomStringGenerator();

                        generator.setLevel(entropyLevel);
                        generator.setLength(length);

                        // Level 4 uses its own generator method; every other level uses the normal
                        // generate.
                        if (entropyLevel == 4) {
                            generated = generator.generateForLevelFour();
                        } else {
                            generated = generator.generate();
                        }

                        // The entropy is cut to an int for the rating: 9 to 30 shows one rouge
                        // image and two gris images, 31 to 70 shows two orange images and one
                        // gris, and any other value, including below 9, shows three vert images.
                        // For example, 45.8 becomes 45 and falls in the orange band.
                        int resultLevel = (int) generator.getEntropy();


                        generatedField.setText(generated);

                        if (resultLevel >= 9 && resultLevel <= 30) {
                            result1.setImageResource(R.drawable.rouge);
                            result2.setImageResource(R.drawable.gris);
                            result3.setImageResource(R.drawable.gris);
                        } else if (resultLevel > 30 && resultLevel <= 70) {
                            result1.setImageResource(R.drawable.orange);
                            result2.setImageResource(R.drawable.orange);
                            result3.setImageResource(R.drawable.gris);
                        } else {
                            result1.setImageResource(R.drawable.vert);
                            result2.setImageResource(R.drawable.vert);
                            result3.setImageResource(R.drawable.vert);
                        }

                        // The validate button appears only after a successful generation, so
                        // validate always has a generated string to save and return.
                        validateButton.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(context, "The lenght must be set between 4 and 24 characters", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The level and length are saved separately with apply, and they become the
                // dialog's defaults next time.
                prefs.edit().putInt("randomGen_Type", entropyLevel).apply();
                prefs.edit().putInt("randomGen_Length", length).apply();

                // The dialog is dismissed only after the callback returns.
                listener.onResult(generated);

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        // The dialog window is widened to the full screen width by copying its current attributes
        // and changing only the width.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);

        if (!dialog.isShowing())
            dialog.show();
    }

    public void setListener(StringCallback listener) {
        this.listener = listener;
    }
}
