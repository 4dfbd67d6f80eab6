package com.lorrobex.nfc;

import android.app.Application;
import android.nfc.Tag;
import android.util.Log;

import java.util.Arrays;

/**
 * The application: keeps the tag being handled and the system information it last gave
 */
public class DataDevice extends Application {

	private Tag currentTag;

	private byte[] uid;
	private byte dsfid;
	private byte afi;
	private int blockCount;
	private int blockSize;
	private byte icReference;

	public Tag getTag() {
		return currentTag;
	}

	public void setTag(Tag tag) {
		this.currentTag = tag;
	}

	/**
	 * Decodes a Get System Info answer sent with the protocol extension flag: flags, info flags, UID (8 bytes),
	 * then as the info flags say DSFID, AFI, memory size (block count - 1 on 2 bytes LSB first, block size - 1)
	 * and IC reference.
	 * @return true when the answer is a success answer, its content is then kept in the device
	 */
	public static boolean decodeSystemInfoAnswer(DataDevice device, byte[] answer) {
		if (answer == null || answer.length < 16 || answer[0] != 0)
			return false;

		byte infoFlags = answer[1];
		int i = 10;
		device.uid = Arrays.copyOfRange(answer, 2, 10);
		if ((infoFlags & 0x01) != 0)
			device.dsfid = answer[i++];
		if ((infoFlags & 0x02) != 0)
			device.afi = answer[i++];
		if ((infoFlags & 0x04) != 0) {
			device.blockCount = ((answer[i] & 0xFF) | ((answer[i + 1] & 0xFF) << 8)) + 1;
			device.blockSize = (answer[i + 2] & 0x1F) + 1;
			i += 3;
		}
		if ((infoFlags & 0x08) != 0)
			device.icReference = answer[i];

		Log.d(DataDevice.class.getSimpleName(), "System info: UID " + HexConverter.toHex(device.uid) + " - DSFID "
				+ device.dsfid + " - AFI " + device.afi + " - " + device.blockCount + " blocks of " + device.blockSize
				+ " bytes - IC " + device.icReference);
		return true;
	}

}
