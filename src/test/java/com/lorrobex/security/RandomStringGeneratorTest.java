/*
 * Checks the password generator's four levels. Each level's output keeps to its own alphabet, and
 * getEntropy equals length × log2 of the number of distinct characters seen.
 */
package com.lorrobex.security;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

/** The generator behind the random login/password buttons: '?' separates an entry's fields on the tag. */
public class RandomStringGeneratorTest {

	@Test
	public void levelsKeepToTheirAlphabetsNeverEmitTheSeparatorAndRateTheirEntropy() {
		// Level 4 allows any character except '?'.
		String[] alphabets = {"[0-9]", "[a-z0-9]", "[a-zA-Z0-9]", "[^?]"};
		for (int level = 1; level <= 4; level++) {
			RandomStringGenerator generator = new RandomStringGenerator();
			generator.setLevel(level);
			generator.setLength(24);
			Set<Character> seen = new HashSet<>();
			for (int i = 0; i < 400; i++) {
				String generated = generator.generate();
				assertTrue(generated, generated.matches(alphabets[level - 1] + "{24}"));
				for (char c : generated.toCharArray()) seen.add(c);
			}
			// The expected value uses the characters actually seen; for level 1, once all ten
			// digits appear, it is 24 × log2(10) ≈ 79.7 bits.
			assertEquals(24 * Math.log(seen.size()) / Math.log(2), generator.getEntropy(), 1e-9);
		}
	}

	@Test
	public void levelFourHoldsEveryKindOfCharacter() {
		RandomStringGenerator generator = new RandomStringGenerator();
		generator.setLength(4);
		for (int i = 0; i < 200; i++) {
			String generated = generator.generateForLevelFour();
			// With length 4, the four lookaheads demand a lowercase letter, an uppercase letter, a
			// digit and one other character, so each string holds exactly one of each kind.
			assertTrue(generated, generated.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.*[^a-zA-Z0-9])[^?]{4}"));
		}
	}
}
