/*
 * Checked exception carrying only a message, extending Exception directly.
 */
package com.lorrobex.exception;

public class DataException extends Exception {
	
	public DataException(String message) {
		super(message);
	}

}
