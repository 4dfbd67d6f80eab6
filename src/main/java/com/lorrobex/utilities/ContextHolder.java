package com.lorrobex.utilities;

import android.content.Context;

/**
 * This class holds a Context
 */
public class ContextHolder {
    private Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
