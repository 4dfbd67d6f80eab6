/*
 * Single callback the add-label dialog fires when save is pressed.
 */
package com.lorrobex.app.listeners;

public interface OnConfirmListener {
    void confirm();
}
