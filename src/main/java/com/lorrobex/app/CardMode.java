package com.lorrobex.app;

/**
 * What the main screen does with the next tag presented
 */
public class CardMode {

	public enum AccessMode {
		NONE, READ, WRITE, WRITE_CC, AUTH
	}
}
