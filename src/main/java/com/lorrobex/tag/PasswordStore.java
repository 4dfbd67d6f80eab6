/*
 * Reads and writes encrypted password and credit-card entries, role passwords, preference bits,
 * brute-force counters, jamming profile, tag name and stored keys on an NFC tag through
 * NfcCommands. Most methods first call authenticate, which passes a block number and encryptionKey
 * to the TagUnlocker, then read or write a TagMemoryArea address; a response is treated as a
 * status byte at index 0 (0 meaning success) followed by data bytes. Entries occupy numeric-ID
 * slots addressed by index, each holding '?'-separated fields padded with '?' to 64 characters and
 * AES-256 encrypted. encryptionKey is shared state: the pairing constructor derives it from the
 * stored pairing key, while the single-argument constructor leaves it null until setEncryptionKey
 * is called. Counters on the tag (used entries, maximum entries, keys used) decide which slots
 * readAllEntries, the write methods and readKeys touch.
 */
package com.lorrobex.tag;

import android.nfc.Tag;
import android.util.Log;

import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.exception.CodedException;
import com.lorrobex.exception.DataException;
import com.lorrobex.label.DecodedLabel;
import com.lorrobex.label.Label;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.HexConverter;
import com.lorrobex.nfc.NfcCommands;
import com.lorrobex.security.cipher.AesCipher;
import com.lorrobex.security.cipher.AesKeySize;
import com.lorrobex.tag.crypto.CryptoException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PasswordStore {

	/**
	 * Cached from the device at construction; getTag returns this reference, while several methods
	 * call device.getTag() again instead.
	 */
	private Tag tag;
	protected DataDevice device;

	/**
	 * Receives a reference to this store; authenticate delegates every unlock to it.
	 */
	private TagUnlocker accessHandler;

	/**
	 * Set only by the pairing constructor, so it is null when the single-argument constructor is
	 * used.
	 */
	private PairingKeyDao pairingKeyDao;


	/**
	 * Base AES key string: used alone for role passwords, RF passwords, keys and V1 entries, and
	 * with the admin password appended for V2 entries.
	 */
	protected String encryptionKey;

	/**
	 * Produced by getLockState from the two lowest bits of the brute-force lock byte; LOCK2 wins
	 * when both bits are set.
	 */
	public enum LockState {
		UNLOCK,
		LOCK1,
		LOCK2
	};

	/**
	 * Password store that tag not use a pairing code
	 * @param device 
	 */
	public PasswordStore(DataDevice device) {
		this.device = device;
		this.tag = device.getTag();
		// Built last so the unlocker receives a store whose device and tag are already assigned.
		this.accessHandler = new TagUnlocker(this, device, tag);
	}


	/**
	 * Constructor use to handle password that use the pairing key
	 * @param device
	 * @param pairingDao
	 */
	public PasswordStore(DataDevice device, PairingKeyDao pairingDao) {
		this.pairingKeyDao = pairingDao;
		this.device = device;
		this.tag = device.getTag();
		// getPairingKey reads device and pairingKeyDao, so both must be assigned before this call;
		// if it fails, encryptionKey stays null.
		this.encryptionKey = getPairingKey();
		this.accessHandler = new TagUnlocker(this, device, tag);
	}


	/**
	 * Chooses the scheme with isSecondaryEncoding: V1 decrypts with encryptionKey alone, V2 with
	 * encryptionKey followed by pwdChain (the admin password). The returned DecodedLabel records
	 * which scheme was used so parseEntry can report it in the "encryption" key.
	 */
	private DecodedLabel decodeLabel(byte[] encodedTxt, String pwdChain) {
		String decodingKey = encryptionKey;
		Label.EncryptionType encryptionUsed = Label.EncryptionType.V1;

		if(isSecondaryEncoding(encodedTxt)){
			decodingKey+=pwdChain;
			encryptionUsed = Label.EncryptionType.V2;
		}

		Log.d(this.getClass().getSimpleName(), "Decoding numeric id");
		AesCipher aes = new AesCipher(AesKeySize.AES256, decodingKey);
		
		return new DecodedLabel(aes.decryptToString(encodedTxt), encryptionUsed);
	}

	
	/**
	 * Maps the decrypted text to a key/value entry by its field count: 6 fields give a CARD entry,
	 * 3 a PASS entry, 2 a PASS entry whose label and id were stored together, and any other count
	 * returns null, which readAllEntries skips.
	 */
	private Map<String, String> parseEntry(DecodedLabel dl){
		
		
		// A run of '?' counts as one separator and trailing empty pieces are dropped, so
		// "mail?bob?pw" plus 53 padding marks splits into 3 elements, while "mail??pw" with an
		// empty id collapses to 2 and falls into the two-element branch.
		String[] elements = dl.getDecoded().split("[?]+");
		Map<String, String> entry = new HashMap<String, String>();
		
		if(elements.length == 6){ //CREDIT CARD
			entry.put("type", Label.LabelType.CARD.name());
			entry.put("label", elements[0]);
			entry.put("identifier", elements[1]);
			entry.put("number", elements[2]);
			entry.put("expMonth", elements[3]);
			entry.put("expYear", elements[4]);
			entry.put("cvv", elements[5]);
			Log.d(this.getClass().getSimpleName(), "Card [" + elements[0] + "] - Holder [" + elements[1] + 
					"] - Month [" + elements[3] + "] - Year [" + elements[4] + 
					"] - Encryption [" + dl.getEncryptionType().name() + "]");

		} else if(elements.length == 3){ // LABEL/PASSWORD
			entry.put("type", Label.LabelType.PASS.name());
			entry.put("label", elements[0]);
			entry.put("id", elements[1]);
			entry.put("password", elements[2]);	
			Log.d(this.getClass().getSimpleName(), "Label [" + elements[0] + "] - ID [" + elements[1] + 
					"] - Encryption [" + dl.getEncryptionType().name() + "]");
		} else if(elements.length == 2){ // LABEL/PASSWORD, label and id stored together and split after 16 characters
			entry.put("type", Label.LabelType.PASS.name());
			String label = elements[0];
			String id = "";
			// A 20-character first element gives a 16-character label and a 4-character id; 16
			// characters or fewer keep the whole label and an empty id.
			if(label.length()>16){
				id = label.substring(16);
				label = label.substring(0,16);
			}
			entry.put("label", label);
			entry.put("id", id);
			entry.put("password", elements[1]);	
			Log.d(this.getClass().getSimpleName(), "Label [" +label + "] - ID [" + id + 
					"] - Encryption [" + dl.getEncryptionType().name() + "]");
		} else
			return null;
		
		entry.put("encryption", dl.getEncryptionType().name());
		return entry;
		
	}
	
	/**
	 * Decrypts with the base key only and counts bytes of the resulting string's encoding that
	 * have the high bit set; the loop returns true as soon as the third such byte is seen, and
	 * false if the scan ends first. If decryption throws, the exception is logged and the initial
	 * value true is returned, so the content is then decoded as V2.
	 */
	private boolean isSecondaryEncoding(byte[] content){
		boolean secondary = true;																//ASSUME SECONDARY ENCODING FIRST

		try{
			// three or more non-ASCII bytes mean the base key alone does not decode the content
			byte[] decrypted = (new AesCipher(AesKeySize.AES256, encryptionKey)).decryptToString(content).getBytes();
			int count = 0;
			for (byte b: decrypted) {
				// A negative signed byte is a byte of 0x80 or above.
				if (b < 0)
					count += 1;
				if (count == 3){
					return true;
				}
			}
			return false;
		}catch(Exception e){
			Log.e(this.getClass().getSimpleName(), "Exception", e);
		}
		
		return secondary;
	}
	

	/**
	 * Big-endian encoding of the low 16 bits: 0x0123 gives {0x01, 0x23}, and 70000 (0x11170) is
	 * masked to 0x1170, giving {0x11, 0x70}.
	 */
	private byte[] toTwoBytes(int intValue) {
		int value = intValue & 0xFFFF;
		byte output[] = new byte[2];
		output[0] = (byte) ((value & 0xFF00) >> 8);
		output[1] = (byte) ((value & 0xFF));
	
		return output;
	}

	/**
	 * Unlocks block 1, reads the role's password area, checks that the response is one status byte
	 * plus the admin-area size, then AES-128 decrypts data bytes 1 to 16 into a string. A response
	 * of any other length throws code 107. This plain-text admin password is the pwdChain used by
	 * the V2 entry key.
	 */
	public String readPassword(Role role) throws CodedException {
		byte[] readPass = new byte[16];
		byte[] password = new byte[16];
		authenticate(1, encryptionKey);

		switch (role) {
		case ADMIN:
			readPass = NfcCommands.read(tag, TagMemoryArea.ADMINPASS.positionBytes(), TagMemoryArea.ADMINPASS.getBlockCount(),
					device);
			break;
		case USER:
			readPass = NfcCommands.read(tag, TagMemoryArea.USERPASS.positionBytes(), TagMemoryArea.USERPASS.getBlockCount(),
					device);
			break;
		case USERTEMP:
			readPass = NfcCommands.read(tag, TagMemoryArea.USERTMPPASS.positionBytes(), TagMemoryArea.USERTMPPASS.getBlockCount(),
					device);
			break;
		default:	
			break;
		}

		if (readPass.length == TagMemoryArea.ADMINPASS.getSize() + 1) {
			password = Arrays.copyOfRange(readPass, 1, 17);
		}else
			throw new CodedException(107, "Error when reading password");

		AesCipher cipher = new AesCipher(AesKeySize.AES128, encryptionKey, true);
		return new String(cipher.decryptBytes(password));
	}
	
	/**
	 * Returns only the marks, not the content with them: content of length 50 and size 64 yields
	 * 14 '?', and content already at or above size yields an empty string.
	 */
	protected String padWithMarks(String content, int size){
		String added = "";
		for(int i=content.length(); i<size ;i++){
			added+="?";
		}
		return added;
	}

	/**
	 * readPassword unlocks block 1 and supplies the V2 key suffix; the slot's own area is then
	 * unlocked before 16 blocks are read. A full read is 65 bytes, status plus 64 data bytes,
	 * anything else throws code 105. The result is null when the decrypted text does not have 2, 3
	 * or 6 fields.
	 */
	public Map<String, String> readNumericId(int pos) throws CodedException {
		String pwdChain = readPassword(Role.ADMIN);
		byte[] slot = readNumericIdSlot(pos);

		authenticate(TagMemoryArea.readWordCount(slot), encryptionKey);
		byte[] encodedNumberBytes = NfcCommands.read(tag, slot, (byte) 16, device);
		if(encodedNumberBytes.length!=65)
			throw new CodedException(105, "Numeric ID block read contain only " + encodedNumberBytes.length + " byte");
				
		return parseEntry(decodeLabel(Arrays.copyOfRange(encodedNumberBytes, 1, 65), pwdChain));
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}
	
	/**
	 * Returns false without touching the tag when there is no device or tag; otherwise unlocks
	 * block 0, reads address {0, 0} and treats status 0 as available.
	 */
	public boolean isTagAvailable(){
		if(device == null || device.getTag()==null)
			return false;
		
		boolean available = false;
		authenticate(0, encryptionKey);
		byte[] readPage = { 0, 0x00};
		byte[] response = NfcCommands.read(device.getTag(), readPage, device);
		if(response[0]==0x00)
			available = true;
		
		return available;
	}
	
	/**
	 * blockNumber is 1 for most settings, 0 for the name, RF3 password and availability checks, or
	 * the value readWordCount gives for a slot or area address.
	 */
	public boolean authenticate(int blockNumber, String key){
		return accessHandler.unlock(blockNumber, key);
	}

	/**
	 * Optional trailing argument: exactly one extra string is used as the admin password, anything
	 * else reads it from the tag, which writeEntries avoids by passing it once for all entries.
	 * Writing needs pos below getNumericIdMax, else DataException; a maximum of -1 (byte 0xFF)
	 * skips the write and returns false, as does a nonzero write status.
	 */
	public boolean writeCreditCard(int pos, String label, String ccIdentifier, String ccNumber, String ccExpMonth, String ccExpYear, String cvv, String...rest) throws CodedException, DataException{
		boolean success = false;
		Log.d(this.getClass().getSimpleName(), "Write cc. Pos [" + pos + "] - Label [" + label + "] - ccIdentifier [" + ccIdentifier + 
				"] - ccExpMonth [" + ccExpMonth + "] - ccExpYear [" + ccExpYear + "]" );

		//entries longer than 59 characters are not written: with their five separators they would not fit the 64-byte slot
		if(label.length()+ccIdentifier.length()+ccNumber.length()+ccExpMonth.length()+ccExpYear.length()+cvv.length()>59)
			return success;
		
		
		String pwdChain;
		
		if(rest.length ==1)
			pwdChain = rest[0];
		else
			pwdChain = readPassword(Role.ADMIN);
		
		
		Log.d(this.getClass().getSimpleName(), "Encoding credit card" );
		
		AesCipher aes = new AesCipher(AesKeySize.AES256, encryptionKey + pwdChain );
		
		// Six fields joined by five '?' make 64 characters at the 59-character limit, so
		// padWithMarks then adds nothing; fields must not contain '?' because parseEntry splits on
		// it.
		String label_pwd = label+"?"+ccIdentifier+"?"+ccNumber+"?"+ccExpMonth+"?"+ccExpYear+"?"+cvv;
		
		
		byte[] encrypted = aes.encryptText(label_pwd + padWithMarks(label_pwd, 64));

		// Block 1 is unlocked here to read the maximum; the slot's own area is unlocked separately
		// just before writing.
		authenticate(1, encryptionKey);

		int max = getNumericIdMax(false);

		if (max != -1) {
			if (pos >= max) {
				throw new DataException("no more password can be load");
			}

			byte[] slot = readNumericIdSlot(pos);

			authenticate(TagMemoryArea.readWordCount(slot), encryptionKey);
			
			byte[] response = NfcCommands.writeBlocks(tag, slot, encrypted, device);

			if (response[0] == 0) {
				success = true;
			}
		}

		return success;
	}

	public boolean writePassword(int pos, String label, String pass_id, String pwd, String...rest) throws CodedException, DataException {
		boolean success = false;
		Log.d(this.getClass().getSimpleName(), "Write pass. Pos [" + pos + "] - Label [" + label + "] - Id [" + pass_id + 
				"]" );
		// With the two separators, 60 characters give 62, and padWithMarks adds 2 marks to reach
		// 64.
		if(label.length()+pass_id.length()+pwd.length()>60)				//entries longer than 60 characters are not written
			return success;
		
		String pwdChain;
		
		if(rest.length ==1)
			pwdChain = rest[0];
		else
			pwdChain = readPassword(Role.ADMIN);
		
		
		Log.d(this.getClass().getSimpleName(), "Encoding numeric id" );
		
		AesCipher aes = new AesCipher(AesKeySize.AES256, encryptionKey + pwdChain );
		
		// For example, "mail?bob?pw" is 11 characters and gets 53 '?' to fill the 64-character
		// plaintext.
		String label_pwd = label+"?"+pass_id+"?"+pwd;
		
		byte[] encrypted = aes.encryptText(label_pwd+padWithMarks(label_pwd, 64));

		authenticate(1, encryptionKey);

		int max = getNumericIdMax(false);

		if (max != -1) {
			if (pos >= max) {
				throw new DataException("no more password can be load");
			}

			byte[] slot = readNumericIdSlot(pos);

			authenticate(TagMemoryArea.readWordCount(slot), encryptionKey);
			byte[] response = NfcCommands.writeBlocks(tag, slot, encrypted, device);

			if (response[0] == 0) {
				success = true;
			}
		}

		return success;
	}
	
	/**
	 * Reads only the slot's first block (status plus 4 bytes); four zero data bytes, the pattern
	 * clearNumericId writes, mean deleted. A response of any other length counts as not deleted.
	 * Passing auth false reuses an unlock already made by the caller, as readAllEntries does.
	 */
	public boolean isNumericIdDeleted(int pos, boolean auth) {

		boolean deleted = true;

		Log.d(this.getClass().getSimpleName(), "isNumericIDDeleted(" + pos + ", " + auth + ")");

		byte[] slot = readNumericIdSlot(pos);

		if (auth) {
			authenticate(TagMemoryArea.readWordCount(slot), encryptionKey);
		}
		byte[] encodedNumber = NfcCommands.read(device.getTag(), slot, device);
		Log.d(this.getClass().getSimpleName(), "Read: " + HexConverter.toHex(encodedNumber));
		if (encodedNumber.length == 5) {
			if (encodedNumber[1] != 0 || encodedNumber[2] != 0 || encodedNumber[3] != 0
					|| encodedNumber[4] != 0) {
				deleted = false;
			}
		} else {
			deleted = false;
		}

		return deleted;
	}

	/**
	 * Addresses the region after the numeric-ID slots, the same base readKeys uses: with a maximum
	 * of 10, 10 × 0x10 + 0x80 = 0x120, and pos 2 gives 0x140. The slice is encrypted with
	 * encryptionKey alone, and true is returned whatever the write response.
	 */
	@Deprecated
	public boolean writeNumericId(int pos, byte[] slice) throws CodedException {

		AesCipher aes = new AesCipher(AesKeySize.AES256, encryptionKey);
		byte[] encryptedSlice = aes.encryptBytes(slice);
			
		authenticate(1, encryptionKey);

		int max = getNumericIdMax(false);
		int oldPg = max * 0x10 + 0x80 + pos * 0x10;
		byte[] slot = TagMemoryArea.toBytes(oldPg);

		authenticate(TagMemoryArea.readWordCount(slot), encryptionKey);
		NfcCommands.writeBlocks(device.getTag(), slot, encryptedSlice, device);

		return true;
	}

	/**
	 * Counterpart of readPassword: AES-128 encrypts the text with the same cipher settings, then
	 * writes it to the role's area; true when the write status is 0.
	 */
	public boolean setPassword(Role role, String password) {
		byte[] pageBins = new byte[16];
		byte[] encoded = new byte[16];

		AesCipher cipher = new AesCipher(AesKeySize.AES128, encryptionKey, true);
		encoded =  cipher.encryptText(password);
		
		authenticate(1, encryptionKey);

		switch (role) {
		case ADMIN:
			pageBins = NfcCommands.writeBlocks(tag, TagMemoryArea.ADMINPASS.positionBytes(), encoded, device);
			break;
		case USER:
			pageBins = NfcCommands.writeBlocks(tag, TagMemoryArea.USERPASS.positionBytes(), encoded, device);
			break;
		case USERTEMP:
			pageBins = NfcCommands.writeBlocks(tag, TagMemoryArea.USERTMPPASS.positionBytes(), encoded, device);
			break;
		default:
			break;
		}

		return pageBins[0] == 0;
	}
	
	/**
	 * Writes bytes that are already encrypted, such as those from getPassword, so a password can
	 * be copied between roles without being decrypted.
	 */
	public boolean setPasswordRaw(Role role, byte[] encoded) {
		byte[] pageBins = new byte[16];
		authenticate(1, encryptionKey);
		switch (role) {
		case ADMIN:
			pageBins = NfcCommands.writeBlocks(tag, TagMemoryArea.ADMINPASS.positionBytes(), encoded, device);
			break;
		case USER:
			pageBins = NfcCommands.writeBlocks(tag, TagMemoryArea.USERPASS.positionBytes(), encoded, device);
			break;
		case USERTEMP:
			pageBins = NfcCommands.writeBlocks(tag, TagMemoryArea.USERTMPPASS.positionBytes(), encoded, device);
			break;
		default:
			break;
		}

		return pageBins[0] == 0;
	}

	/**
	 * Reads the admin password once, then writes entries to positions 0, 1, 2 … in list order; a
	 * map whose type is not PASS is written as a card. At the first failed write it returns false
	 * without updating the used count, and a DataException past the maximum propagates. After all
	 * succeed, the used count is set to the number written (0 for an empty list), and only
	 * failures of that step are caught. The keys expected match those readAllEntries produces.
	 */
	public boolean writeEntries(ArrayList<Map<String, Object>> entries) throws CodedException, DataException {

		boolean success = false;

		int i = 0;
		
		String pwdChain = readPassword(Role.ADMIN);

		for (Map<String, Object> entry : entries) {
			boolean written;
			if (entry.get("type").equals(Label.LabelType.PASS.name())) {
				written = writePassword(i, (String) entry.get("label"), (String) entry.get("id"), (String) entry.get("password"), pwdChain);
			} else {
				written = writeCreditCard(i, (String) entry.get("label"), (String) entry.get("identifier"), (String) entry.get("number"), (String) entry.get("expMonth"), (String) entry.get("expYear"), (String) entry.get("cvv"), pwdChain);
			}
			if (!written) {
				return success;
			}
			i += 1;
		}

		try {
			success = setNumericIdUsed(i);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "Exception", e);
		}
		return success;
	}

	/**
	 * Read-modify-write of the preference block: data bytes 0 to 2 go back unchanged, and in data
	 * byte 3 bit 7 follows "bruteforceprotection" and bit 6 follows "jammingprotection" while
	 * other bits are kept. Both keys must be present, since unboxing a missing value throws
	 * NullPointerException.
	 */
	public boolean writePreferences(HashMap<String, Boolean> flags) {		

		boolean success = false;

		byte[] preferenceBins = new byte[4];

		authenticate(1, encryptionKey);
		byte[] preferences = NfcCommands.read(tag, TagMemoryArea.EVITAGPREFERENCE.positionBytes(), device);

		if (preferences.length >= 4) {

			preferenceBins[0] = preferences[1];
			preferenceBins[1] = preferences[2];
			preferenceBins[2] = preferences[3];

			if (flags.get("bruteforceprotection")== true) {
				preferences[4] |= 0x80;
				preferenceBins[3] = (byte) (preferences[4]);
			} else {
				preferences[4] &= 0x7F;
				preferenceBins[3] = (byte) (preferences[4]);
			}

			// With both flags true, a stored byte of 0x25 becomes 0xA5 after the first branch and
			// 0xE5 after this one.
			if (flags.get("jammingprotection") == true) {
				preferences[4] |= 0x40;
				preferenceBins[3] = (byte) (preferences[4]);
			} else {
				preferences[4] &= 0xBF;
				preferenceBins[3] = (byte) (preferences[4]);
			}

			byte[] response = NfcCommands.write(tag, TagMemoryArea.EVITAGPREFERENCE.positionBytes(),
					preferenceBins, device);

			if (response[0] == 0) {
				success = true;
			}
		}

		return success;
	}
	
	/**
	 * Reads only the supplied map, such as the one from readPreferences, with no tag access; a
	 * missing key throws NullPointerException on unboxing.
	 */
	public boolean isJammingOn(Map<String, Boolean> preferences)
	{
		Log.d(this.getClass().getSimpleName(), "isJammingOn()");

		return (preferences.get("jammingprotection") == true);
	}

	/**
	 * Same read-modify-write as writePreferences but changes only bit 7; it returns true without
	 * checking the write status, and throws when the preference read is too short.
	 */
	public boolean setBruteForceProtection(boolean apply) throws CodedException {
		byte[] preferenceBins = new byte[4];

		authenticate(1, encryptionKey);
		byte[] preferences = NfcCommands.read(tag, TagMemoryArea.EVITAGPREFERENCE.positionBytes(), device);

		if (preferences.length >= 4) {
			preferenceBins[0] = preferences[1];
			preferenceBins[1] = preferences[2];
			preferenceBins[2] = preferences[3];
		} else {
			throw new CodedException("Fail to write brute force flag");
		}

		if (apply) {
			preferences[4] |= 0x80; // bit 7 set
			preferenceBins[3] = (byte) (preferences[4]);
		} else {
			preferences[4] &= 0x7F; // bit 7 cleared
			preferenceBins[3] = (byte) (preferences[4]);
		}

		NfcCommands.write(tag, TagMemoryArea.EVITAGPREFERENCE.positionBytes(),
				preferenceBins, device);

		return true;
	}

	/**
	 * Packs four 5-bit values into the first 20 bits of the block, keeping the low nibble of data
	 * byte 2 and all of data byte 3; higher bits of each value are dropped. Values {1, 2, 3, 4}
	 * give 0x08, 0x86 and 0x4n, where n is the kept nibble, and getJammingProfile unpacks them
	 * back to {1, 2, 3, 4}.
	 */
	public boolean writeJammingProfile(byte[] jammingValues) {

		boolean success = false;
		byte[] profileBins = new byte[4];

		authenticate(1, encryptionKey);

		byte[] jammingPage = NfcCommands.read(tag,
				TagMemoryArea.JAMINGPROFILE.positionBytes(), device);

		if (jammingPage[0] == 0) {

			profileBins[0] = (byte) (((jammingValues[0] & 0x1F) << 3) | ((jammingValues[1] & 0x1C) >> 2));
			profileBins[1] = (byte) (((jammingValues[1] & 0x03) << 6)
					| ((jammingValues[2] & 0x1F) << 1) | (jammingValues[3] & 0x10) >> 4);
			profileBins[2] = (byte) (((jammingValues[3] & 0x0F) << 4) | (jammingPage[3] & 0x0F));
			profileBins[3] = jammingPage[4];

			byte[] response = NfcCommands.write(tag,
					TagMemoryArea.JAMINGPROFILE.positionBytes(), profileBins, device);

			if (response[0] == 0) {
				success = true;
			}

		}

		return success;
	}
	
	/**
	 * RF3 unlocks block 0 and any other type unlocks block 1; data bytes 1 to 16 of the response
	 * are AES-128 decrypted with encryptionKey and returned as raw bytes.
	 */
	public byte[] readRfPassword(RfType rf){
		byte[] encrypted;
		if(rf == RfType.RF3){
			authenticate(0, encryptionKey);
			encrypted = NfcCommands.read(tag,
					TagMemoryArea.RF3PASS.positionBytes(),
					TagMemoryArea.RF3PASS.getBlockCount(),
					device);
		}else{
			authenticate(1, encryptionKey);
			encrypted = NfcCommands.read(tag,
					TagMemoryArea.RF2PASS.positionBytes(),
					TagMemoryArea.RF2PASS.getBlockCount(),
					device);
		}
		encrypted = Arrays.copyOfRange(encrypted, 1, 17);
		AesCipher aes = new AesCipher(AesKeySize.AES128, encryptionKey, true);
		return aes.decryptBytes(encrypted);
	
	}

	/**
	 * The tag UID in hex serves both as the lookup key for the stored blob and as the AES-256 key
	 * string that decrypts it; any exception is logged and null is returned.
	 */
	public String getPairingKey() {
		Log.d(this.getClass().getSimpleName(), "getParingKey()");

		String pwdEncrypted = null;

		try {
			String tagId = PairingKey.toHex(device.getTag().getId());
			Log.d(this.getClass().getSimpleName(), "Content to decrypt paring key:" + tagId);
			AesCipher cipher = new AesCipher(AesKeySize.AES256, tagId, true);

			byte[] pwdEncryptedBins = pairingKeyDao.getKeyBlob(tagId);

			pwdEncrypted= cipher.decryptToString(pwdEncryptedBins);

		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "Exception", e);
		}

		return pwdEncrypted;
	}

	/**
	 * Same read-modify-write as setBruteForceProtection, but on bit 6; the write status is not
	 * checked.
	 */
	public void setJammingProtection(boolean apply) throws CodedException {
		byte[] preferenceBins = new byte[4];

		authenticate(1, encryptionKey);
		byte[] preferences = NfcCommands.read(tag, TagMemoryArea.EVITAGPREFERENCE.positionBytes(), device);

		if (preferences.length >= 4) {
			preferenceBins[0] = preferences[1];
			preferenceBins[1] = preferences[2];
			preferenceBins[2] = preferences[3];
		} else {
			throw new CodedException("Fail to write jamming flag");
		}

		if (apply) {
			preferences[4] |= 0x40; // bit 6 set
			preferenceBins[3] = (byte) (preferences[4]);
		} else {
			preferences[4] &= 0xBF; // bit 6 cleared
			preferenceBins[3] = (byte) (preferences[4]);
		}

		NfcCommands.write(tag, TagMemoryArea.EVITAGPREFERENCE.positionBytes(),
				preferenceBins, device);
	}

	/**
	 * Returns the role's password still encrypted, as data bytes 1 to 16, for use with
	 * setPasswordRaw; a nonzero status throws CryptoException carrying the response in hex.
	 */
	public byte[] getPassword(Role role) throws CryptoException {

		byte[] readPass = new byte[16];

		authenticate(1, encryptionKey);

		switch (role) {
		case ADMIN:
			readPass = NfcCommands.read(tag, TagMemoryArea.ADMINPASS.positionBytes(), TagMemoryArea.ADMINPASS.getBlockCount(),
					device);
			break;
		case USER:
			readPass = NfcCommands.read(tag, TagMemoryArea.USERPASS.positionBytes(), TagMemoryArea.USERPASS.getBlockCount(),
					device);
			break;
		case USERTEMP:
			readPass = NfcCommands.read(tag, TagMemoryArea.USERTMPPASS.positionBytes(), TagMemoryArea.USERTMPPASS.getBlockCount(),
					device);
			break;
		default:
			break;
		}

		if (readPass[0] != 0) {
			throw new CryptoException("Impossible de lire le mot de passe "
					+ role + ", error : " + HexConverter.toHex(readPass));
		}

		return Arrays.copyOfRange(readPass, 1, 17);
	}

	
	/**
	 * Data byte 0 of this block is the used count and is only written when used does not exceed
	 * data byte 1; the other three bytes are written back unchanged. Otherwise it returns false
	 * without writing, and a response that is not 5 bytes throws code 104.
	 */
	public boolean setNumericIdUsed(int used) throws CodedException {

		boolean addOk = false;

		authenticate(1, encryptionKey);

		byte[] readPage = NfcCommands.read(tag, TagMemoryArea.NBMDPUSED.positionBytes(), device);

		if (readPage.length == 5) {
			if (used <= readPage[2]) {
				byte[] updatedPage = { (byte) used, readPage[2], readPage[3], readPage[4] };

				NfcCommands.write(tag, TagMemoryArea.NBMDPUSED.positionBytes(), updatedPage, device);
				addOk = true;
			}
		} else {
			throw new CodedException(104, "Incorrect NBMDP size");
		}

		return addOk;
	}


	/**
	 * Four data bytes of 0xFF (-1 as signed bytes) mean empty, which keeps an unwritten slot
	 * distinct from one cleared to zeros and from one holding an entry.
	 */
	public boolean isNumericIdEmpty(int pos, boolean auth) {
		boolean empty = true;

		Log.d(this.getClass().getSimpleName(), "isNumericIDEmpty(" + pos + ", " + auth + ")");

		byte[] slot = readNumericIdSlot(pos);
		if (auth)
			authenticate(TagMemoryArea.readWordCount(slot), encryptionKey);
		byte[] encodedNumber = NfcCommands.read(device.getTag(), slot, device);

		Log.d(this.getClass().getSimpleName(), "Read: " + HexConverter.toHex(encodedNumber));
		
		if (encodedNumber.length == 5) {
			if (encodedNumber[1] != -1 || encodedNumber[2] != -1 || encodedNumber[3] != -1 || encodedNumber[4] != -1) {
				empty = false;
			}
		} else {
			empty = false;
		}

		return empty;
	}

	public boolean setTagName(String name) {
		
		String tagName = String.format("%12s", name); // LEFT-PAD THE NAME WITH SPACES TO 12 CHARACTERS
		byte[] updatedPage = new byte[16]; // the four blocks of the reference byte and the name
		boolean success  = true;
		try{
			authenticate(0, encryptionKey);
			byte[] readPage = NfcCommands.read(tag, TagMemoryArea.EVITAGNAME.positionBytes(), TagMemoryArea.EVITAGNAME.getBlockCount(), device);
			// The 16 bytes written are the preserved first data byte, 12 name bytes and the
			// preserved last three data bytes; "%12s" guarantees at least 12 characters, so the
			// name copy never runs short, and longer names keep only their first 12 bytes.
			System.arraycopy(readPage, 1, updatedPage, 0, 1);
			System.arraycopy(tagName.getBytes(), 0, updatedPage, 1, 12);
			System.arraycopy(readPage, 14, updatedPage, 13, 3);
	
			byte[] response = NfcCommands.writeBlocks(tag,
					TagMemoryArea.EVITAGNAME.positionBytes(), updatedPage, device);
	
			if (response[0] != 0) {
				success = false;
			}
		}catch(Exception e){
			Log.e(this.getClass().getSimpleName(), "Exception", e);
			success=false;
		}

		return success;
	}

	
	public boolean isBruteForceOn(Map<String, Boolean> preferences)
	{
		Log.d(this.getClass().getSimpleName(), "isBruteForceOn()");

		return (preferences.get("bruteforceprotection") == true);
	}
	
	/**
	 * Any exception, such as a failed or short read, is logged and reported as UNLOCK.
	 */
	public LockState getLockState(){
		try{
			authenticate(1, encryptionKey);
			byte[] bruteforcePage = NfcCommands.read(tag, TagMemoryArea.BRUTEFORCEPROTECT.positionBytes(), device);

			int lock2 = (bruteforcePage[2] & 0x02) >> 1;
			int lock1 = (bruteforcePage[2] & 0x01);


			if(lock2 == 1)
				return LockState.LOCK2;

			if(lock1 == 1)
				return LockState.LOCK1;

			return LockState.UNLOCK;

		}catch(Exception e){
			Log.e(this.getClass().getSimpleName(), "Exception", e);
		}
		
		return LockState.UNLOCK;
	}

	/**
	 * Only the last hex digit of the whole response is parsed, so a response ending in 03 gives
	 * version 3; a final digit from A to F fails Byte.valueOf and leaves -1, as does a nonzero
	 * status.
	 */
	public byte readVersion(boolean authentication) {

		byte version = -1;

		if(authentication)
				authenticate(TagMemoryArea.readWordCount(TagMemoryArea.EVITAGVER.positionBytes()), encryptionKey);

		byte[] readVersion = NfcCommands.read(tag,
				TagMemoryArea.EVITAGVER.positionBytes(), TagMemoryArea.EVITAGVER.getBlockCount(),
				device);
		
		if (readVersion[0] == 0) {
			try{
			String fullVersion = HexConverter.toHex(readVersion).trim();
			String subVersion = fullVersion.substring(fullVersion.length()-1);
			version = Byte.valueOf(subVersion);
			}catch(Exception e){}
		}

		return version;
	}
	
	
	/**
	 * Slot pos starts pos × blockCount blocks after the first numeric-ID block, encoded as two
	 * big-endian address bytes by toTwoBytes.
	 */
	protected byte[] readNumericIdSlot(int pos) {
		return toTwoBytes((TagMemoryArea.OFFSET_NUMERICID
				.getPositionBlock() + TagMemoryArea.OFFSET_NUMERICID
				.getBlockCount() * pos));
	}
	

	/**
	 * Returns data byte 0 as a signed byte, so stored counts above 127 come back negative; a
	 * response that is not 5 bytes throws code 104.
	 */
	public int getNumericIdUsed(boolean authenticate) throws CodedException {

		if(authenticate)
			authenticate(1, encryptionKey);

		byte[] updatedPage = NfcCommands.read(tag, TagMemoryArea.NBMDPUSED.positionBytes(),
				device);

		if (updatedPage.length == 5) {
			return updatedPage[1];
		} else {
			throw new CodedException(104, "Incorrect NBMDPUSED size");
		}

	}

	// Increments the failure counter; when it reaches its maximum, lock1 is set first, then lock2
	public void updateBruteForceCounter() {
		try {

			authenticate(1, encryptionKey);

			byte[] bruteForcePage = NfcCommands.read(tag, TagMemoryArea.BRUTEFORCEPROTECT
					.positionBytes(), device);

			int lock2 = (bruteForcePage[2] & 0x02) >> 1;
			int lock1 = (bruteForcePage[2] & 0x01);
			int maxCounter = (bruteForcePage[3] & 0x0F);
			int oldCounter = (bruteForcePage[3] & 0xF0) >> 4;

			int counter = oldCounter + 1;

			if (counter >= maxCounter) {

				if (lock1 == 0) {
					counter = 0;
					lock1 = 1;
				} else {
					lock2 = 1;
				}

			}

			byte[] written = {
					bruteForcePage[1],
					(byte) ((bruteForcePage[2] & 0xFC) | ((lock2 & 0x01) << 1) | (lock1 & 0x01)),
					(byte) (((counter & 0x0F) << 4) | (maxCounter & 0x0F)),
					bruteForcePage[4] };

			NfcCommands.write(tag,
					TagMemoryArea.BRUTEFORCEPROTECT.positionBytes(), written, device);

		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "Exception", e);
		}

	}

	/**
	 * Zeros only the slot's first block, which isNumericIdDeleted then reports as deleted; the
	 * rest of the slot and the used count are left as they are.
	 */
	public void clearNumericId(int num) {
		byte[] usedSlot = new byte[4];
		byte[] slot = readNumericIdSlot(num);

		authenticate(TagMemoryArea.readWordCount(slot), encryptionKey);

		NfcCommands.write(device.getTag(), slot, usedSlot, device);
	}

	/**
	 * Returns data byte 1 of the block, signed; a response that is not 5 bytes throws code 104.
	 */
	public int getNumericIdMax(boolean authenticate) throws CodedException {

		if (authenticate) {
			authenticate(1, encryptionKey);
		}

		byte[] pageNumberMax = NfcCommands.read(tag, TagMemoryArea.NBMDPMAX.positionBytes(), device);

		if (pageNumberMax.length == 5) {
			return pageNumberMax[2];
		} else {
			throw new CodedException(104, "Incorrect NBMDPMAX size");
		}
	}
	
	/**
	 * Writes 0x00 over the whole lock byte, clearing lock1, lock2 and the upper bits, and 0x03
	 * into the counter byte, meaning counter 0 and maximum 3; data bytes 0 and 3 are kept.
	 */
	public void resetBruteForce() {
		byte[] written = new byte[4];
		authenticate(1, encryptionKey);
		byte[] readPage = NfcCommands.read(tag,
				TagMemoryArea.BRUTEFORCEPROTECT.positionBytes(), device);
		written[0] = readPage[1];
		written[1] = 0x00;
		written[2] = 0x03;
		written[3] = readPage[4];
		
		NfcCommands.write(tag,
				TagMemoryArea.BRUTEFORCEPROTECT.positionBytes(), written, device);
		
	}

	/**
	 * Takes response bytes 1 to 13 and trims them, dropping the left padding added by setTagName.
	 */
	public String getTagName(){
		authenticate(0, encryptionKey);
		byte[] readName = NfcCommands.read(tag, TagMemoryArea.EVITAGNAME.positionBytes(), TagMemoryArea.EVITAGNAME.getBlockCount(), device);
		return new String(Arrays.copyOfRange(readName, 1, 14)).trim();
	}

	/**
	 * Decodes bits 7, 6 and 5 of data byte 3 into the three flags the other preference methods
	 * read; any exception during decoding, such as a short response, is rethrown as code 102.
	 */
	public HashMap<String, Boolean> readPreferences() throws CodedException {
		Log.d(this.getClass().getSimpleName(), "readPreferences()");
		HashMap<String, Boolean> preferences = new HashMap<String, Boolean>();
		authenticate(1, encryptionKey);
		byte[] msgPreference = NfcCommands.read(tag,
				TagMemoryArea.EVITAGPREFERENCE.positionBytes(), device);
		try {
			byte msgBis = msgPreference[4];
			// Prints the byte as eight binary digits, so 0xC0 logs as "11000000".
			Log.d(this.getClass().getSimpleName(), "Preferences: " + String.format("%8s", Integer.toBinaryString(msgBis & 0xFF)).replace(' ', '0'));
			preferences.put("bruteforceprotection", (msgBis & 0x80) >> 7 == 1 ? true : false);
			preferences.put("jammingprotection", (msgBis & 0x40) >> 6 == 1 ? true : false);
			preferences.put("messaginghistory", (msgBis & 0x20) >> 5 == 1 ? true : false);
		} catch (Exception e) {
			throw new CodedException(102, e.getMessage());
		}
		return preferences;
	}


	/**
	 * Inverse of writeJammingProfile: unpacks four 5-bit values, each 0 to 31, from the first 20
	 * bits of the block; a response other than 5 bytes throws CryptoException.
	 */
	public byte[] getJammingProfile() throws CryptoException {

		byte[] preferences = {0,0,0,0};
		authenticate(1, encryptionKey);

		byte[] readProfil = NfcCommands.read(tag,
				TagMemoryArea.JAMINGPROFILE.positionBytes(), device);

		if (readProfil.length != 5) {
			throw new CryptoException("Error while reading jamming profile, size readed : "
					+ readProfil.length);
		}

		preferences[0] = (byte) ((readProfil[1] & 0xF8) >> 3);
		preferences[1] = (byte) (((readProfil[1] & 0x07) << 2) | (((readProfil[2] & 0xC0) >> 6)));
		preferences[2] = (byte) ((readProfil[2] & 0x3E) >> 1);
		preferences[3] = (byte) (((readProfil[2] & 0x01) << 4) | ((readProfil[3] & 0xF0) >> 4));

		return preferences;
	}

	public String getBrand() {
		return "ACMEKEY";
	}
	
	/**
	 * The hex of data bytes 1 to 7 replaces the fixed default only when the read status is 0 and
	 * the hex is non-empty and does not start with '0'.
	 */
	public String getManufacturerId() {

		String manufacturerID = "ACME LABS S.L.";

		authenticate(TagMemoryArea.readWordCount(TagMemoryArea.MANUFACTURERID.positionBytes()), encryptionKey);
		byte[] idBins = NfcCommands.read(tag,
				TagMemoryArea.MANUFACTURERID.positionBytes(),TagMemoryArea.MANUFACTURERID.getBlockCount(), device);
		Log.d(this.getClass().getSimpleName(), HexConverter.toHex(idBins));
		if (idBins[0] == 0) {
			String id = HexConverter.toHex(Arrays.copyOfRange(idBins, 1, 8));
			Log.d(this.getClass().getName(), id);
			if (id != null && !id.isEmpty() && id.length() != 0 && !id.startsWith("0")) {
				manufacturerID = id;
			}
		}

		return manufacturerID;
	}

	/**
	 * Returns data byte 0, or -1 when the read status is nonzero.
	 */
	public byte getEvitagRef() {

		authenticate(TagMemoryArea.readWordCount(TagMemoryArea.EVITAGREF.positionBytes()), encryptionKey);
		byte[] evitagRefBins = NfcCommands.read(tag,
				TagMemoryArea.EVITAGREF.positionBytes(), device);
		Log.d(this.getClass().getSimpleName(), HexConverter.toHex(evitagRefBins));
		if (evitagRefBins[0] == 0) {
			return evitagRefBins[1];
		}

		return -1;
	}


	/**
	 * Walks slots upward from 0 until the stored used count of entries is collected or the maximum
	 * is passed. Empty slots are skipped and counted, and the walk stops at 25 of them in total;
	 * deleted slots, undecodable entries and repeated labels are skipped without reducing the
	 * count. Each slot is unlocked once, so the empty and deleted checks run with auth false, and
	 * every returned entry carries its slot position under "pos".
	 */
	public ArrayList<Map<String, Object>> readAllEntries() throws CodedException {

		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Boolean> labelCheckList = new HashMap<String, Boolean>();

		int numeroPos = -1;

		int max_free = 0;

		authenticate(1, encryptionKey);

		int countActive = getNumericIdUsed(false);
		int countTotal = getNumericIdMax(false);
		String pwdChain = readPassword(Role.ADMIN);
		
		while (countActive > 0) {
			if (numeroPos + 1 < countTotal) {
				numeroPos += 1;
				byte[] slot = readNumericIdSlot(numeroPos);
				authenticate(TagMemoryArea.readWordCount(slot), encryptionKey);
				if (isNumericIdEmpty(numeroPos, false)) {
					Log.d(this.getClass().getSimpleName(), "Label at pos [" + numeroPos + "] is empty. Discarded" );
					max_free += 1;

					if (max_free >= 25) {
						break;
					}
					continue;
				}
				else if (isNumericIdDeleted(numeroPos, false)) {
					Log.d(this.getClass().getSimpleName(), "Label at pos [" + numeroPos + "] is deleted. Discarded" );
					continue;
				}

				byte[] encodedNumberBytes = NfcCommands.read(tag, slot, (byte) 16, device);

				if(encodedNumberBytes.length!=65)
					throw new CodedException(105,"Error while reading the numeric id");
				
				Map<String, String> e = parseEntry(decodeLabel(Arrays.copyOfRange(encodedNumberBytes, 1, 65), pwdChain));

				Map<String, Object> entry = new HashMap<String, Object>();
				
				if(e==null)
					continue;
				
				if(labelCheckList.get(e.get("label"))!=null){
					// skip duplicated labels
					continue;
				}
				
				entry.put("pos", numeroPos);
				entry.put("encryption", e.get("encryption"));
				entry.put("label", e.get("label"));
				entry.put("type", e.get("type"));
				if(e.get("type").equals(Label.LabelType.PASS.name())){
					entry.put("id", e.get("id"));
					entry.put("password", e.get("password"));
				}else{
					entry.put("identifier", e.get("identifier"));
					entry.put("number", e.get("number"));
					entry.put("expMonth", e.get("expMonth"));
					entry.put("expYear", e.get("expYear"));
					entry.put("cvv", e.get("cvv"));
				}
				
				list.add(entry);
				// The first position holding a label wins, and later slots with the same label are
				// left out of the result.
				labelCheckList.put(e.get("label"), true);
				countActive -= 1;

			} else {
				break;
			}
		}

		return list;

	}

	/**
	 * Sets the used count to 0 and keeps the other three data bytes; the slots themselves are not
	 * cleared.
	 */
	public void resetNumericIdUsed() {
		authenticate(1, encryptionKey);
		byte[] readPage = NfcCommands.read(tag, TagMemoryArea.NBMDPUSED.positionBytes(), device);
		byte[] updatedPage = {0, readPage[2], readPage[3], readPage[4]};
		NfcCommands.write(tag, TagMemoryArea.NBMDPUSED.positionBytes(), updatedPage, device);

	}

	/**
	 * Lowers the used count by one, writing the other three data bytes back unchanged; a response
	 * that is not 5 bytes returns false without writing.
	 */
	public boolean removeNumericId() throws CodedException {
		boolean success = true;

		authenticate(1, encryptionKey);

		int active = getNumericIdUsed(false);

		byte[] updatedPage = NfcCommands.read(tag, TagMemoryArea.NBMDPUSED.positionBytes(),
				device);

		if (updatedPage.length == 5) {
			byte[] byteArray = new byte[4];
			byteArray[0] = (byte) (active - 1);
			byteArray[1] = updatedPage[2];
			byteArray[2] = updatedPage[3];
			byteArray[3] = updatedPage[4];
			NfcCommands.write(tag, TagMemoryArea.NBMDPUSED.positionBytes(), byteArray, device);
		} else {
			success = false;
		}

		return success;
	}

	/**
	 * Raises the used count by one; unlike setNumericIdUsed, it does not compare against data byte
	 * 1.
	 */
	public boolean addNumericId() throws CodedException {
		boolean success = true;

		authenticate(1, encryptionKey);

		int active = getNumericIdUsed(false);

		byte[] updatedPage = NfcCommands.read(tag, TagMemoryArea.NBMDPUSED.positionBytes(),
				device);

		if (updatedPage.length == 5) {
			byte[] byteArray = new byte[4];
			byteArray[0] = (byte) (active + 1);
			byteArray[1] = updatedPage[2];
			byteArray[2] = updatedPage[3];
			byteArray[3] = updatedPage[4];
			NfcCommands.write(tag, TagMemoryArea.NBMDPUSED.positionBytes(), byteArray, device);
		} else {
			success = false;
		}

		return success;

	}
	
	/**
	 * The key area starts right after the numeric-ID region at max × 0x10 + 0x80, and key i lies i
	 * × 0x10 further: with a maximum of 10, key 1 is at 0x130. For each key, 4 blocks are read,
	 * the 16 data bytes after the status byte are kept and AES-256 decrypted with encryptionKey
	 * alone; a key count of -1 or 0 returns an empty list.
	 */
	public ArrayList<byte[]> readKeys() throws CodedException {
		ArrayList<byte[]> keys = new ArrayList<byte[]>();
		authenticate(1, encryptionKey);
		
		int numericIdMax = getNumericIdMax(false);
		
		int oldPg = (numericIdMax * 0x10) + 0x80;
		
		//get the number of used keys
		int keysUsed = getKeysUsed();
	
		for(int i=0; i < keysUsed; i++){
			byte[] slot = TagMemoryArea.toBytes(oldPg+i*0x10);
			authenticate(TagMemoryArea.readWordCount(slot), encryptionKey);
			byte[] key = Arrays.copyOfRange(NfcCommands.read(device.getTag(), slot, (byte) 4, device),1,4*4+1);		//TAKE ONLY THE 16 BYTES OF KEY
			key = (new AesCipher(AesKeySize.AES256, encryptionKey)).decryptBytes(key);
			keys.add(key);
		}
		return keys;
	}

	/**
	 * Returns data byte 3 of the block, or -1 when the read status is nonzero.
	 */
	public int getMaxKeyCount(){
		authenticate(1, encryptionKey);
		byte[] maxKeyBins = NfcCommands.read(tag,
				TagMemoryArea.NBMAXKEY.positionBytes(), device);
		if (maxKeyBins[0] == 0) {		
			return maxKeyBins[4];
		}else
			return -1;
	}

	/**
	 * Returns data byte 2 of the block, or -1 when the read status is nonzero, which makes
	 * readKeys read nothing.
	 */
	public int getKeysUsed(){
		authenticate(1, encryptionKey);
		byte[] maxKeyBins = NfcCommands.read(tag,
				TagMemoryArea.NBKEYUSED.positionBytes(), device);
		if (maxKeyBins[0] == 0) {		
			return maxKeyBins[3];
		}else
			return -1;
	}
	
		
	/**
	 * Selects the password area used by readPassword, getPassword, setPassword and setPasswordRaw.
	 */
	public enum Role {
		ADMIN, USER, USERTEMP
	};

	/**
	 * readRfPassword only distinguishes RF3; every other value reads the RF2 area.
	 */
	public enum RfType {
		RF2, RF3
	};
	
	

	

	public Tag getTag() {
		return tag;
	}

	
	public enum ImeiSlot {
		NONE, IMEI1, IMEI2, IMEI3
	};


}
