package com.lorrobex.nfc;

public class HexConverter {

	/**
	 * @return the bytes as upper-case hex digits, two per byte, without separators
	 */
	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

}
