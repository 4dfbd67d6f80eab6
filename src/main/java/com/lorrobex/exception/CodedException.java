/*
 * Checked exception carrying a message and an integer code, which stays 0 when a constructor
 * without a code is used.
 */
package com.lorrobex.exception;

public class CodedException extends Exception {
	
	private int code;
	
	public CodedException() {
		super();
	}
	
	public CodedException(int code, String message) {
		super(message);
		this.code = code;
	}
	
	public CodedException(String message) {
		super(message);
	}
	
	public int getCode() { return code; }

}
