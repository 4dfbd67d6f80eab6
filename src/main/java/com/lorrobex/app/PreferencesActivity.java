/*
 * Exposes the settings package's preferences screen under this package, adding nothing.
 */
package com.lorrobex.app;

public class PreferencesActivity extends com.lorrobex.app.settings.PreferencesActivity
{

}
