/*
 * Callbacks the add-label dialog fires as its fields turn invalid or writable.
 */
package com.lorrobex.app.listeners;

public interface OnAuthStateListener {
    void onAuthNone();

    void onAuthWrite();
}
