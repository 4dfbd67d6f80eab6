/*
 * Describes tag memory regions by start position and size, and converts them into the block
 * numbers and block counts, in units of 4, that tag commands use. Entries built with two arguments
 * count their size alone. Entries built with three add the extra amount and pad to a multiple of 8
 * before counting. Static helpers pack values into two big-endian bytes and read back a count
 * rounded to blocks of 32.
 */
package com.lorrobex.tag;

public enum TagMemoryArea {

	/*
	 * Distributor ID
	 */
	DISTRIBUTOR(0,7),
	UNUSED(7, 1),
	MANUFACTURERID(8,7),
	/*
	 * EVITag infos
	 */
	EVITAGVER(15,1),
	EVITAGREF(16,1),
	EVITAGNAME(16,toBits(12),toBits(1)),
	SIGNATURE(28,toBits(32),toBits(1)),
	/*
	 * Phone IEMI
	 */
	PHONEIEMI1(60,toBits(17),toBits(1)),
	PHONEIEMI2(76,toBits(17),toBits(2)),
	PHONEIEMI3(92,toBits(17),toBits(30)),
	/*
	 * Passwords
	 */
	RF3PASS(112,16),
	ADMINPASS(128,16),
	USERPASS(144,16),
	USERTMPPASS(160,16),
	/*
	 * Timer
	 */
	WARRANTYDATE(176,4),
	TIMERDATE(180,4),
	/*
	 * Lock
	 */
	LOCKSPLIT(184,1),
	PASSWORDLOCKS(184,toBits(3),toBits(1)),
	ADMINLOCK(184,toBits(1),toBits(1)),
	USERLOCK(184,toBits(1),toBits(2)),
	USERTMPLOCK(184,toBits(1),toBits(3)),
	/*
	 * RSA Flag
	 */
	ISRSA4096(188,1),
	IMEICOUNTER(188,toBits(1), toBits(1)),
	RF2PASS(192,16),
	NBMDPUSED(208,1),
	NBMDPMAX(208,toBits(1),toBits(1)),
	NBKEYUSED(208,toBits(1),toBits(2)),
	NBMAXKEY(208,toBits(1),toBits(3)),
	CHECK(208,4),
	/*
	 * Jamming Profile
	 */
	JAMINGPROFILE(216,20,0),
	ACTIVATIONTIME(216,12,20),
	/*
	 * BruteForceProtection
	 */
	BRUTEFORCEPROTECT(220,toBits(2),toBits(1)),
	/*
	 * Preferences
	 */
	EVITAGPREFERENCE(220,toBits(1),toBits(3)),
	OFFSET_NUMERICID(640,64),
	OFFSET_SEGMENT(384,8)
	;
	
	private int position;
	private int size;
	private int extraSize;
	private static final int FORMAT_SIMPLE = 1;
	private static final int FORMAT_BIT = 2;
	private int format;
	
	private TagMemoryArea(int position, int sizeInBits) {
		this.position = position;
		this.size = sizeInBits;
		this.extraSize = 0;
		this.format = FORMAT_SIMPLE;
	}
	
	private TagMemoryArea(int position, int sizeInBits, int extraInBits) {
		this.position = position;
		this.size = sizeInBits;
		this.extraSize = extraInBits;
		this.format = FORMAT_BIT;
	}
	
	/**
	 * Integer division by 4 with the remainder dropped, e.g. position 128 gives block 32.
	 */
	public static int toWordCount(int b) {
		return b/4;
	}
	
	/**
	 * Reads bytes 0 and 1 as a big-endian 16-bit value and returns one more than its number of
	 * whole 32s: 70 becomes 64, then 3, and 64 itself also gives 3. Needs at least two bytes.
	 */
	public static int readWordCount(byte[] bits ) {
		int BytesLength = 0;
		
		
		BytesLength |= (((int) bits[0]) & 0xFF) << 8; // High
		BytesLength |= ((int) bits[1]) & 0xFF; // Low

		int temp=BytesLength-(BytesLength%32);//remove remainder
		
		return ((temp+32)/32);//one block of 32 more than the lower multiple
	}
	
	/**
	 * Keeps only the low 16 bits, high byte first: 300 gives 0x01 then 0x2C.
	 */
	public static byte[] toBytes(int n) {
		byte[] ret = new byte[2];
		ret[0] = (byte)((0xff00 & n) >> 8);
		ret[1] = (byte)(0xff & n);
		return ret;
	}
	
	private static int toBits(int b) {
		return b*8;
	}
	
	/**
	 * Rounds up to a multiple of 8, e.g. 13 becomes 16.
	 */
	private static int padToEight(int n) {
		return (n%8)==0 ? n : n+(8-(n%8));
	}
	
	/**
	 * Same block number as getPositionBlock, packed high byte first.
	 */
	public byte[] positionBytes() {
		byte[] ret = new byte[2];
		int b = toWordCount(position);
		ret[0] = (byte)((0xff00 & b) >> 8);
		ret[1] = (byte)(0xff & b);
		return ret;
	}
	
	public int getPositionBlock() {
		int b = toWordCount(position);
		return b;
	}
	
	public int getSize() {
		return size;
	}
	
	public byte getBlockCount() {

		if ( format == FORMAT_SIMPLE ) {
		
			return getRawBlockCount();
			
		} else {
		
			return getBlockCountWithExtra();
			
		}
	}
	
	/**
	 * Ceiling of the padded total over 4: EVITAGNAME has 96 plus 8, already a multiple of 8, so
	 * 104 gives 26 blocks.
	 */
	public byte getBlockCountWithExtra() {
		int n = padToEight(size+extraSize);
		byte blcCount = 0;
		if((n%4)==0)
			blcCount = (byte) (n/4);
		else
			blcCount = (byte) ((n-(n%4)+4)/4);
		return blcCount;
	}
	
	/**
	 * Ceiling of size over 4 without padding, e.g. DISTRIBUTOR with size 7 gives 2 blocks.
	 */
	public byte getRawBlockCount() {
		int n = size;
		byte blcCount = 0;
		if((n%4)==0)
			blcCount = (byte) (n/4);
		else
			blcCount = (byte) ((n-(n%4)+4)/4);
		return blcCount;
	}
	
}
