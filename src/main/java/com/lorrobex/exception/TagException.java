/*
 * Base checked exception carrying only a message; AuthException extends it.
 */
package com.lorrobex.exception;

public class TagException extends Exception {

	public TagException(String message) {
		super(message);
	}

}
