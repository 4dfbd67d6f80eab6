// Stand-in for the NFC tag itself (a device, not software): the memory of an EviTag-like ISO 15693 tag
// (M24LR-like: 2048 blocks of 4 bytes, RF passwords 1..3) answering the commands com.lorrobex.nfc.NfcCommands sends.
// ShadowNfcV hands it each command of the tag with its UID.
package com.lorrobex.stubs;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.os.Bundle;

import com.lorrobex.nfc.HexConverter;
import com.lorrobex.security.cipher.AesCipher;
import com.lorrobex.security.cipher.AesKeySize;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimulatedTag {

    private static final int BLOCKS = 2048;
    private static final byte IC_REFERENCE = 0x4E;
    private static final Map<String, SimulatedTag> TAGS = new ConcurrentHashMap<>();

    private final byte[] uid;
    private final byte[] memory = new byte[BLOCKS * 4];
    private final byte[][] passwords = new byte[4][];

    /** A factory-fresh tag paired with pairingKey (its RF1 password); uid is the 8-byte ISO 15693 UID. */
    private SimulatedTag(byte[] uid, String pairingKey) {
        this.uid = uid.clone();
        SecureRandom random = new SecureRandom();
        AesCipher cipher = new AesCipher(AesKeySize.AES128, pairingKey, true);
        passwords[1] = pairingKey.getBytes();
        passwords[2] = new byte[8];
        passwords[3] = new byte[8];
        random.nextBytes(passwords[2]);
        random.nextBytes(passwords[3]);
        // distributor id, unused, manufacturer id, version 1
        put(0, new byte[]{0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 2, 0, 2, 4, 0, 1});
        // reference 1, then the name left-padded to 12 characters
        put(16, ("\u0001" + String.format("%12s", "NFC TAG")).getBytes());
        put(112, cipher.encryptBytes(passwords[3]));    // RF3PASS
        put(128, cipher.encryptText("2017"));           // ADMINPASS
        put(192, cipher.encryptBytes(passwords[2]));    // RF2PASS
        put(208, new byte[]{0, 100, 0, 0});             // entries used, max; keys used, max
        put(220, new byte[]{0, 0, 0x03, 0});            // lock bits, counter << 4 | limit, preferences
        Arrays.fill(memory, 640, memory.length, (byte) 0xFF); // empty entry slots
    }

    private void put(int position, byte[] bytes) {
        System.arraycopy(bytes, 0, memory, position, bytes.length);
    }

    /** Makes a factory-fresh tag paired with pairingKey and puts it in the field. */
    public static Tag create(byte[] uid, String pairingKey) {
        TAGS.put(HexConverter.toHex(uid), new SimulatedTag(uid, pairingKey));
        Bundle extras = new Bundle();       // what NfcV's constructor reads
        extras.putByte("respflags", (byte) 0);
        extras.putByte("dsfid", (byte) 0);
        try {
            return (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                    .invoke(null, uid.clone(), new int[]{5 /* TagTechnology.NFC_V */}, new Bundle[]{extras}, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The tag leaves the field: its commands fail as a lost tag's do. */
    public static void remove(byte[] uid) {
        TAGS.remove(HexConverter.toHex(uid));
    }

    /** length bytes of the tag's memory from byte position. */
    public static byte[] readBytes(byte[] uid, int position, int length) {
        SimulatedTag tag = TAGS.get(HexConverter.toHex(uid));
        return Arrays.copyOfRange(tag.memory, position, position + length);
    }

    static SimulatedTag find(Tag tag) throws TagLostException {
        SimulatedTag simulated = TAGS.get(HexConverter.toHex(tag.getId()));
        if (simulated == null)
            throw new TagLostException("Tag was lost.");
        return simulated;
    }

    /**
     * Answers a non-addressed frame: flags, command, then for block commands the block number LSB first (protocol
     * extension), for Present Password (ST custom) the manufacturer code, the password number and the password.
     */
    synchronized byte[] transceive(byte[] frame) {
        int block = frame.length >= 4 ? (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8 : 0;
        switch (frame[1]) {
            case 0x20:  // read single block
                return read(block, 1);
            case 0x23:  // read multiple blocks
                return read(block, (frame[4] & 0xFF) + 1);
            case 0x21:  // write single block
                if (block >= BLOCKS)
                    return new byte[]{1, 0x10};
                System.arraycopy(frame, 4, memory, block * 4, 4);
                return new byte[]{0};
            case 0x2B:  // get system info: info flags, UID, DSFID, AFI, block count - 1, block size - 1, IC reference
                byte[] answer = new byte[16];
                answer[1] = 0x0F;
                System.arraycopy(uid, 0, answer, 2, 8);
                answer[12] = (byte) (BLOCKS - 1);
                answer[13] = (byte) ((BLOCKS - 1) >> 8);
                answer[14] = 3;
                answer[15] = IC_REFERENCE;
                return answer;
            case (byte) 0xB3:   // present password
                byte[] password = Arrays.copyOfRange(frame, 4, frame.length);
                return Arrays.equals(password, passwords[frame[3]]) ? new byte[]{0} : new byte[]{1, 0x0F};
            default:
                return new byte[]{1, 0x01};
        }
    }

    private byte[] read(int block, int count) {
        if (block + count > BLOCKS)
            return new byte[]{1, 0x10};
        byte[] answer = new byte[1 + 4 * count];
        System.arraycopy(memory, block * 4, answer, 1, 4 * count);
        return answer;
    }

}
