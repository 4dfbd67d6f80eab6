/*
 * Authentication failure, a TagException subtype carrying only a message.
 */
package com.lorrobex.exception;

public class AuthException extends TagException {
	
	public AuthException(String message) {
		super(message);
	}

}
