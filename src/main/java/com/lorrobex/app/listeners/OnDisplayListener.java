/*
 * Callback the read-label dialog fires while building its view, before filling the fields.
 */
package com.lorrobex.app.listeners;

public interface OnDisplayListener {
    void onDisplay();
}
