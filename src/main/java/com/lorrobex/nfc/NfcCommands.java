package com.lorrobex.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.util.Log;

import java.util.Arrays;

/**
 * ISO 15693 commands sent to the tag through NfcV. Addresses are the 2-byte block numbers of TagMemoryArea
 * (high byte first); they go out least significant byte first with the protocol extension flag (M24LR, 4-byte
 * blocks). Every answer starts with the status byte (0: success); a tag that cannot be reached gives ERROR.
 */
public class NfcCommands {

	public static final byte ERROR = (byte) 0xFF;

	private static final byte FLAGS = 0x0A;			// high data rate, protocol extension
	private static final byte FLAGS_CUSTOM = 0x02;	// high data rate
	private static final byte READ_SINGLE_BLOCK = 0x20;
	private static final byte WRITE_SINGLE_BLOCK = 0x21;
	private static final byte READ_MULTIPLE_BLOCKS = 0x23;
	private static final byte GET_SYSTEM_INFO = 0x2B;
	private static final byte PRESENT_PASSWORD = (byte) 0xB3;
	private static final byte MANUFACTURER_ST = 0x02;

	private static byte[] send(Tag tag, byte[] command) {
		NfcV nfcV = null;
		try {
			nfcV = NfcV.get(tag);
			nfcV.connect();
			byte[] answer = nfcV.transceive(command);
			if (answer != null && answer.length > 0)
				return answer;
		} catch (Exception e) {
			Log.e(NfcCommands.class.getSimpleName(), "Command " + String.format("%02X", command[1]) + " failed: " + e);
		} finally {
			try {
				if (nfcV != null)
					nfcV.close();
			} catch (Exception e) {
				Log.e(NfcCommands.class.getSimpleName(), "Exception", e);
			}
		}
		return new byte[]{ERROR};
	}

	/** @return [status, 4 bytes] */
	public static byte[] read(Tag tag, byte[] addr, DataDevice device) {
		return send(tag, new byte[]{FLAGS, READ_SINGLE_BLOCK, addr[1], addr[0]});
	}

	/** @return [status, 4 bytes per block] */
	public static byte[] read(Tag tag, byte[] addr, byte blocks, DataDevice device) {
		return send(tag, new byte[]{FLAGS, READ_MULTIPLE_BLOCKS, addr[1], addr[0], (byte) (blocks - 1)});
	}

	/** @return [status] */
	public static byte[] write(Tag tag, byte[] addr, byte[] data, DataDevice device) {
		return send(tag, new byte[]{FLAGS, WRITE_SINGLE_BLOCK, addr[1], addr[0], data[0], data[1], data[2], data[3]});
	}

	/**
	 * Writes data (zero-padded to whole blocks) block after block from addr
	 * @return the first failing answer, or [0]
	 */
	public static byte[] writeBlocks(Tag tag, byte[] addr, byte[] data, DataDevice device) {
		int block = ((addr[0] & 0xFF) << 8) | (addr[1] & 0xFF);
		byte[] padded = Arrays.copyOf(data, (data.length + 3) / 4 * 4);
		for (int i = 0; i < padded.length; i += 4, block++) {
			byte[] answer = write(tag, new byte[]{(byte) (block >> 8), (byte) block}, Arrays.copyOfRange(padded, i, i + 4), device);
			if (answer[0] != 0)
				return answer;
		}
		return new byte[]{0};
	}

	/** ST custom command: presents password number (1: RF1, 2: RF2, 3: RF3). @return [status(, error code)] */
	public static byte[] sendPresentPassword(Tag tag, byte number, byte[] password, DataDevice device) {
		byte[] command = new byte[4 + password.length];
		command[0] = FLAGS_CUSTOM;
		command[1] = PRESENT_PASSWORD;
		command[2] = MANUFACTURER_ST;
		command[3] = number;
		System.arraycopy(password, 0, command, 4, password.length);
		return send(tag, command);
	}

	/** @return the 16-byte answer (see DataDevice.decodeSystemInfoAnswer) */
	public static byte[] sendGetSystemInfo(Tag tag, DataDevice device) {
		return send(tag, new byte[]{FLAGS, GET_SYSTEM_INFO});
	}

}
