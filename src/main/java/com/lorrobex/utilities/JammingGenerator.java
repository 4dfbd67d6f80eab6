package com.lorrobex.utilities;

import java.util.Random;

import com.lorrobex.exception.CodedException;
import com.lorrobex.tag.PasswordStore;
import com.lorrobex.tag.crypto.CryptoException;

/**
 * Inserts jamming characters into a string at the positions given by the tag's jamming profile.
 */
public class JammingGenerator {
    PasswordStore tag;
    private int[] jamPositions;

    public JammingGenerator(PasswordStore tag) {
        this.tag = tag;
    }

    /**
     * Generates the jamming characters deterministically from the given string.
     *
     * @param adminPassword the string used to seed the generator
     */
    private char[] generateJamChars(String adminPassword) throws CryptoException {
        char[] profileJamming;
        byte[] jammingProfile = tag.getJammingProfile();
        byte[] datas = adminPassword.getBytes();

        int maxSize = 4;
        int length = maxSize;
        jamPositions = new int[maxSize];
        for (int i = 0; i < jamPositions.length; i++) {
            jamPositions[i] = jammingProfile[i];
        }
        for (int i = 0; i < maxSize; i++) {
            if (jammingProfile[i] == (char) 31) { //it means the end of the jammingProfile
                length = i;
                break;
            }
        }

        profileJamming = new char[length];

        Random rand = new Random();

        int i = 0;

        final String JAM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789./,?!^*";

        // We create the seed:
        Long seed = 0L;
        for (byte data : datas) {
            seed = 31 * seed + data;
        }

        // So we set it:
        rand.setSeed(seed);

        while (i < profileJamming.length) {
            profileJamming[i] = JAM_CHARS.charAt(rand.nextInt(JAM_CHARS.length()));
            i++;
        }

        return profileJamming;
    }

    /**
     * this method allows you to jam a string according to the assigned jamming profile.
     *
     * @param notJammed is the clear (not jammed) email or message to store
     * @return the jammed String
     */
    public String jam(String notJammed) throws CodedException {
        if (notJammed == null)
            throw new CodedException(101,
                    "input cannot bbe null");

        String res;
        try {
            char[] profileJamming = generateJamChars(notJammed);
            res = notJammed;
            //we just insert char by char at the assigned position.
            for (int i = 0; i < profileJamming.length; i++) {
                if (jamPositions[i] <= res.length()) {
                    res = new StringBuilder(res).insert(jamPositions[i] - 1, profileJamming[i]).toString();
                }
            }
        } catch (Exception e) {
            throw new CodedException(101,
                    "can't generate jamming characters");
        }
        return res;
    }
}
