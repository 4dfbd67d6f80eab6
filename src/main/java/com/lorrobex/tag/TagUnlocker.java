/*
 * Unlocks a sector of an NFC tag by presenting up to three passwords through NfcCommands, choosing
 * which by sector number and by whether the tag is retrocompatible. unlock starts attemptUnlock,
 * which needs a decodable system info answer and retries the whole attempt when decoding fails.
 * The instance caches the system info, the RF2 and RF3 keys, the retrocompatibility result and
 * which password type was last presented for which sector. This lets repeated unlocks through one
 * instance skip repeated commands.
 */
package com.lorrobex.tag;

import android.nfc.Tag;
import android.util.Log;

import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.NfcCommands;

import java.util.Arrays;

public class TagUnlocker {
	
	private DataDevice device;
	private Tag tag;
	private PasswordStore keyProvider;
	private int rf1Sector;
	private int rf2Sector;
	private int rf3Sector;
	private byte[] systemInfo;
	private byte[] rf2Key;
	private byte[] rf3Key;
	
	/**
	 * At most one of these is true at a time, since each successful presentation clears the other
	 * two; the matching sector field records the sector it was presented for.
	 */
	private boolean rf1Presented;
	private boolean rf2Presented;
	private boolean rf3Presented;
	
	/**
	 * Set only after rf1 was presented and the check ran, so a failed rf1 presentation lets the
	 * next call check again.
	 */
	boolean retrocompatChecked = false;
	boolean retrocompatible = false;
	
	public TagUnlocker( PasswordStore keyProvider, DataDevice device, Tag tag) {
		
		this.keyProvider = keyProvider;
		this.device = device;
		this.tag = tag;
		
		rf1Sector = -1;
		rf2Sector = -1;
		rf3Sector = -1;
		systemInfo = null;
		rf2Key = null;
		rf3Key = null;
		
	}
	
	private boolean attemptUnlock( int pSectorArg, String pGeneratedPasswd, int count ) {
		
		Log.v(getClass().getSimpleName(), "unlock interaction: " + count);
		Log.v(getClass().getSimpleName(), "unlockSector [" + pSectorArg + "] with rf1 [****]");
		
		boolean res = false;
		
		// A null password returns false without any tag traffic.
		if ( pGeneratedPasswd != null ) {
			
			byte[] answer = getSystemInfo();
			Log.v(getClass().getSimpleName(), "GetSystemInfoAnswer: " + new String(answer) + " - lenght [" + new String(answer).length() + "]");

			if (DataDevice.decodeSystemInfoAnswer(device, answer)) {
				
				// Retrocompatible tags need only rf1, whatever the sector.
				if ( isRetrocompatible(pSectorArg, pGeneratedPasswd) ) {
					
					res = presentRf1(pSectorArg, pGeneratedPasswd.getBytes());
					
				} else {
				
					// Otherwise sector 0 needs rf1, sectors 1 to 4 add rf3, and higher or negative
					// sectors add rf3 then rf2; only the last presentation decides the result.
					if( 0 == pSectorArg ) {
						
						res = presentRf1(pSectorArg, pGeneratedPasswd.getBytes());
						
					} else if( 1 <= pSectorArg && pSectorArg < 5 ) {
						
						presentRf1(pSectorArg, pGeneratedPasswd.getBytes());
						res = presentRf3( pSectorArg, getRf3Key() );
						
					} else {
						
						presentRf1(pSectorArg, pGeneratedPasswd.getBytes());
						presentRf3( pSectorArg, getRf3Key() );
						res = presentRf2( pSectorArg, getRf2Key() );
						
					}
					
				}
				
			} else {
				
				Log.d(getClass().getSimpleName(), "Exit without unlocking...");
				
				systemInfo = null; // the next try asks the system info again
				// Retries with count 1, 2 and 3, so at most four attempts in all, each asking the
				// tag for system info again.
				if ( count < 3 )
					res = attemptUnlock( pSectorArg, pGeneratedPasswd, count + 1 );
				
			}
			
		}
		
		return res;
		
	}
	
	private boolean presentRf1(int sector, byte[] password){
		
		Log.v(getClass().getSimpleName(), "presentRF1 [****] on sector ["+sector+"]? " + (!rf1Presented || rf1Sector != sector));
		

		// Skipped when rf1 is already current for this sector; a failed presentation leaves all
		// flags as they were.
		if(!rf1Presented || rf1Sector != sector)//Not yet presented on this sector
			if(presentPasswordLoop(password, (byte)1)){
				rf1Presented = true;
				rf1Sector = sector;
				rf2Presented = false;
				rf3Presented = false;
			}

		return rf1Presented;
	}
	
	private boolean presentPasswordLoop(byte[] password, byte type){
		
		Log.v(getClass().getSimpleName(), "sendPresentPasswordLoop(****, " + (int)type + ")");
		
		byte[] presentanswer = null;
		int tries=0;
		
		// Sends at most four times: a first byte of 1 is retried after 500 ms, 0 means accepted,
		// and any other value ends the loop with false.
		while ( (null  == presentanswer || presentanswer[0] == (byte)1) && tries <= 3) {

			presentanswer = NfcCommands.sendPresentPassword(tag, type, password, device);
			
			if (presentanswer[0] == (byte)0) {
				
				return true;
				
			}

			try {
				
				Thread.sleep(500);
				
			} catch (InterruptedException e) {
				
				Log.e(getClass().getSimpleName(), "Exception", e);
				// Restores the interrupt flag and gives up, returning false.
				Thread.currentThread().interrupt();
				break;
				
			}

			tries++;

		}
		
		return false;
		
	}
	
	private byte[] getSystemInfo( ) {
		
		// A cached answer is reused only when it has 16 bytes; otherwise the tag is asked again.
		if ( systemInfo == null || systemInfo.length != 16 ) {
			
			systemInfo = NfcCommands.sendGetSystemInfo(device.getTag(), device);
			
		}
			
		return systemInfo;
		
	}
	
	private boolean isRetrocompatible(int sector, String rf1key) {
		
		if(retrocompatChecked)
			return retrocompatible;
		
		Log.d(getClass().getSimpleName(), "isRetrocompatibilityNeeded("+sector+" , ****)");
		
		byte addr[] = {0x00,0x02};
		byte tagInfoExpected[] = {0x00,0x00,0x02,0x00,0x01,0x07,0x00,0x01};
		
		//we need rf1
		if(!rf1Presented)
			presentRf1(sector, rf1key.getBytes());
		if(rf1Presented == true) {
			
			// Reads 2 blocks from address 0x0002, drops the first byte and compares the next eight
			// with tagInfoExpected. If they differ, a version byte of 0xFF from the PasswordStore
			// also counts as retrocompatible.
			byte[] rep = NfcCommands.read(tag, addr, (byte)2, device);
			rep = Arrays.copyOfRange(rep, 1, 9);
			retrocompatible = false;
			if(Arrays.equals(tagInfoExpected, rep)){
				retrocompatible = true;
			}else{
				byte evitagver = keyProvider.readVersion(false);
				Log.d(getClass().getSimpleName(), "Version: " + evitagver);
				if(evitagver == (byte)0xFF)
					retrocompatible = true;
			}
			retrocompatChecked = true;
		}
		
		return retrocompatible;
		
	}
	
	private boolean presentRf2(int sector, byte[] password){
		
		Log.v(getClass().getSimpleName(), "presentRF2 [****] on sector ["+sector+"]? " + (!rf2Presented || rf2Sector != sector));

		if(!rf2Presented || rf2Sector != sector)//Not yet presented on this sector
			if(presentPasswordLoop(password, (byte)2)){
				rf2Presented = true;
				rf2Sector = sector;
				rf1Presented = false;
				rf3Presented = false;
			}
		
		return rf2Presented;
		
	}
	
	private byte[] getRf2Key( ) {
		
		// Read again from the PasswordStore until an 8-byte key is cached; the RF3 getter works
		// the same way.
		if ( rf2Key == null || rf2Key.length != 8 ) {
			
			rf2Key = keyProvider.readRfPassword(PasswordStore.RfType.RF2);
			
		}
			
		return rf2Key;
		
	}
	
	private boolean presentRf3(int sector, byte[] password){
		
		Log.v(getClass().getSimpleName(), "presentRF3 [****] on sector ["+sector+"]? " + (!rf3Presented || rf3Sector != sector));

		if(!rf3Presented || rf3Sector != sector)//Not yet presented on this sector
			if(presentPasswordLoop(password, (byte)3)){
				rf3Presented = true;
				rf3Sector = sector;
				rf2Presented = false;
				rf1Presented = false;
			}
		
		return rf3Presented;
		
	}
	
	private byte[] getRf3Key( ) {
		
		if ( rf3Key == null || rf3Key.length != 8 ) {
			
			rf3Key = keyProvider.readRfPassword(PasswordStore.RfType.RF3);
			
		}
			
		return rf3Key;
		
	}
	
	/**
	 * Starts at retry count 0 and returns whether the last password the sector needs was accepted.
	 */
	public boolean unlock( int pSectorArg, String pGeneratedPasswd ) {
		
		return attemptUnlock( pSectorArg, pGeneratedPasswd, 0 );
		
	}

}
