package com.lorrobex.security;

import java.security.SecureRandom;

/**
 * Generates random strings for logins and passwords.
 * Level 1: digits, 2: lower case letters and digits, 3: letters and digits, 4: letters, digits and symbols.
 * The '?' character separates the fields of an entry on the tag: it is never generated.
 */
public class RandomStringGenerator {

	private static final String DIGITS = "0123456789";
	private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
	private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String SYMBOLS = "!#$%&*+-=@_.:;";

	private final SecureRandom random = new SecureRandom();
	private int length = 12;
	private int level = 3;

	public void setLength(int length) {
		this.length = length;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	private String getAlphabet() {
		switch (level) {
			case 1:
				return DIGITS;
			case 2:
				return LOWER + DIGITS;
			case 3:
				return LOWER + UPPER + DIGITS;
			default:
				return LOWER + UPPER + DIGITS + SYMBOLS;
		}
	}

	private char pick(String alphabet) {
		return alphabet.charAt(random.nextInt(alphabet.length()));
	}

	public String generate() {
		String alphabet = getAlphabet();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(pick(alphabet));
		}
		return sb.toString();
	}

	/**
	 * Level four string holding at least one lower case letter, one upper case letter, one digit and one symbol
	 */
	public String generateForLevelFour() {
		int configuredLevel = level;
		level = 4;
		String[] classes = {LOWER, UPPER, DIGITS, SYMBOLS};
		StringBuilder sb = new StringBuilder(generate());
		level = configuredLevel;
		for (int i = 0; i < classes.length && i < length; i++) {
			sb.setCharAt(i, pick(classes[i]));
		}
		for (int i = sb.length() - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			char c = sb.charAt(i);
			sb.setCharAt(i, sb.charAt(j));
			sb.setCharAt(j, c);
		}
		return sb.toString();
	}

	/**
	 * @return the entropy in bits: length x log2(alphabet size)
	 */
	public double getEntropy() {
		return length * Math.log(getAlphabet().length()) / Math.log(2);
	}
}
