package com.lorrobex.tag.crypto;

import com.lorrobex.exception.CodedException;

/**
 * A password or a protected area of the tag could not be read or decoded
 */
public class CryptoException extends CodedException {

	public CryptoException(String message) {
		super(message);
	}

}
