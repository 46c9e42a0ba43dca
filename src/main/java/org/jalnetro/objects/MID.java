package org.jalnetro.objects;

import java.math.BigInteger;

/**
 * The Class MessageId.
 */
public class MID extends MyBigInt {
	
	/**
	 * Instantiates a new message id.
	 *
	 * @param bigInt The big int
	 */
	public MID(String bigInt) {
		super(bigInt);
	}
	
	/**
	 * Instantiates a new message id.
	 *
	 * @param bigInteger the big integer
	 */
	public MID(BigInteger bigInteger) {
		super(bigInteger);
	}
	public MID(MID mid) {
		super(mid.bigInt);
		// BigInteger is immutable, so sharing the reference with the source MID still yields an
		// independent copy.
		this.bigInt = mid.bigInt;
	}
	
	/**
	 * Compare to.
	 *
	 * @param val the val
	 * @return the int
	 */
	public int compareTo(MID val) {
		return (this.bigInt.compareTo(val.bigInt));
	}
	
	/**
	 * Equals.
	 *
	 * @param val the val
	 * @return the boolean
	 */
	@Override
	public boolean equals(Object val) {
		return (val instanceof MID && this.equals((MID) val));
	}
	
	/**
	 * Equals.
	 *
	 * @param val the val
	 * @return the boolean
	 */
	public boolean equals(MID val) {
		return (val != null && this.bigInt.equals(val.bigInt));
	}
	
	/**
	 * Increments messageId.
	 * 
	 * @return the incremented message id.
	 */
	@Override
	public MID increment() {
	        bigInt = bigInt.add(BigInteger.ONE);
	        // This mutates the instance and returns it. A result of exactly 65534 wraps to 1, so
	        // 65533 increments to 1.
	        if (bigInt.longValue() == 65534) {
	        	bigInt = BigInteger.ONE;
	        }
	        return this;
	}
}
