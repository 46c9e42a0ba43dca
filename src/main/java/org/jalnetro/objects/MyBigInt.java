/*
 * Wraps a BigInteger used for message option values and compares it with either a plain or a
 * wrapped BigInteger. toByteArray gives the unsigned big-endian bytes, never shorter than two, for
 * encoding.
 */
package org.jalnetro.objects;

import java.math.BigInteger;
import java.util.Arrays;

public class MyBigInt implements Comparable<BigInteger> {
	protected BigInteger bigInt = null;

	public MyBigInt(String bigInt) {
		this.bigInt = new BigInteger(bigInt);
	}

	public MyBigInt(BigInteger bigInt) {
		this.bigInt = new BigInteger(bigInt.toString());
	}

	/**
	 * A one-byte value is left-padded: 5 gives {00,05}. For 55600 BigInteger yields {00,D9,30},
	 * and the zero sign byte is dropped, giving {D9,30}.
	 */
	public byte[] toByteArray() {
		byte[] bigIntArray = new byte[2];
		byte[] bigIntBytes = bigInt.toByteArray();
		if (bigIntBytes.length == 1) {
			bigIntArray[1] = bigIntBytes[0];
		} else if (bigIntBytes.length == 2) {
			bigIntArray[0] = bigIntBytes[0];
			bigIntArray[1] = bigIntBytes[1];
		} else if (bigIntBytes[0] == 0) {
			// drop the leading sign byte
			bigIntArray = Arrays.copyOfRange(bigIntBytes, 1, bigIntBytes.length);
		} else {
			bigIntArray = bigIntBytes;
		}
		return bigIntArray;
	}

	public String toString() {
		return bigInt.toString();
	}

	public String toHex() {
		return String.format("%02X", this.bigInt);
	}

	@Override
	public int compareTo(BigInteger val) {
		return this.bigInt.compareTo(val);
	}

	public int compareTo(MyBigInt val) {
		return this.bigInt.compareTo(val.bigInt);
	}

	public Long longValue() {
		return this.bigInt.longValue();
	}

	/**
	 * Changes this instance in place and returns it, so callers holding the same reference see the
	 * new value.
	 */
	public MyBigInt increment() {
		this.bigInt = this.bigInt.add(BigInteger.ONE);
		return this;
	}
}
