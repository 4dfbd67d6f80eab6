/*
 * Callback that receives a single string result, for example the string that RandomPasswordDialog
 * accepts on validation.
 */
package com.lorrobex.utilities;

public interface StringCallback {
    void onResult(String value);
}
