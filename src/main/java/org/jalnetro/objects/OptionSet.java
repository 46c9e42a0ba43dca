/*
 * Holds the option values of one CoAP message, where null (or false for ifNoneMatch) means the
 * option is absent. Message setters fill these fields directly. hasOption tells whether any option
 * is present, and toString renders only the ones that are set.
 */
package org.jalnetro.objects;

import java.util.ArrayList;
import java.util.List;

public class OptionSet {
	/*
	 * valid for requests only.
	 */
	protected List<byte[]> ifMatchList = null;
	/*
	 * valid for requests only.
	 */
	protected boolean ifNoneMatch = false;
	protected List<byte[]> etagList = null;
	protected CoAP.ContentFormat contentFormat = null;
	protected MyBigInt maxAge = null;
	protected List<String> uriQueryList = null;
	protected CoAP.ContentFormat accept = null;
	protected List<String> locationPathList = null;
	protected List<String> locationQueryList = null;
	protected MyBigInt size1 = null;

	protected OptionSet() {
		super();
	}

	/**
	 * Field initializers have already set every field to null or false, so each "this is null"
	 * check passes. Lists are copied into new ArrayLists that hold the same byte arrays and
	 * strings. maxAge and size1 share the source's MyBigInt objects, so incrementing one also
	 * changes the copy.
	 */
	protected OptionSet(OptionSet options) {
		if (ifMatchList == null && options.ifMatchList != null)
			ifMatchList = new ArrayList<byte[]>(options.ifMatchList);
		ifNoneMatch = options.ifNoneMatch;
		if (etagList == null && options.etagList != null)
			etagList = new ArrayList<byte[]>(options.etagList);
		if (contentFormat == null && options.contentFormat != null)
			contentFormat = options.contentFormat;
		if (maxAge == null && options.maxAge != null) {
			maxAge = options.maxAge;
		}
		if (uriQueryList == null && options.uriQueryList != null)
			uriQueryList = new ArrayList<String>(options.uriQueryList);
		if (accept == null && options.accept != null)
			accept = options.accept;
		if (locationPathList == null && options.locationPathList != null)
			locationPathList = new ArrayList<String>(options.locationPathList);
		if (locationQueryList == null && options.locationQueryList != null)
			locationQueryList = new ArrayList<String>(options.locationQueryList);
		if (size1 == null && options.size1 != null) {
			size1 = options.size1;
		}
	}

	/**
	 * Returns false only when all ten fields still hold their defaults. An empty but non-null list
	 * counts as a present option.
	 */
	protected boolean hasOption() {
		if (ifMatchList == null && ifNoneMatch == false && etagList == null && contentFormat == null && maxAge == null
				&& uriQueryList == null && accept == null && locationPathList == null && locationQueryList == null
				&& size1 == null)
			return false;
		return true;
	}

	public String toString() {
		StringBuilder ret = new StringBuilder();

		if (ifMatchList != null) {
			ret.append("If-Match(");
			// Each tag is printed as two-digit hex per byte, followed by '-', so {01,02} appears
			// as "0102-".
			for (byte[] bytes : ifMatchList) {
				for (byte b : bytes) {
					ret.append(String.format("%02X", b));
				}
				ret.append("-");
			}
			ret.append("), ");
		}
		if (ifNoneMatch) {
			ret.append("If-None-Match(" + ifNoneMatch + "), ");
		}
		if (etagList != null) {
			ret.append("ETag(");
			for (byte[] bytes : etagList) {
				// Unlike If-Match, ETag bytes are appended as plain decimal with no separator
				// between bytes. So {12,0,27} prints as "12027-", and this cannot be told apart
				// from other byte splits.
				for (byte b : bytes) {
					ret.append(b);
				}
				ret.append("-");
			}
			ret.append("), ");
		}
		if (contentFormat != null) {
			ret.append("Content-Format(" + contentFormat.toString() + "),");
		}
		if (maxAge != null) {
			ret.append("Max-Age(" + maxAge + "),");
		}
		if (uriQueryList != null) {
			ret.append("Uri-Query(");
			for (String query : uriQueryList) {
				ret.append(query + "-");
			}
			ret.append("),");
		}
		if (accept != null) {
			ret.append("Accept(" + accept.toString() + "),");
		}
		if (locationPathList != null) {
			ret.append("Location-Path(");
			for (String query : locationPathList) {
				ret.append(query + "-");
			}
			ret.append("),");
		}

		if (locationQueryList != null) {
			ret.append("Location-Query(");
			for (String query : locationQueryList) {
				ret.append(query + "-");
			}
			ret.append("),");
		}
		if (size1 != null) {
			ret.append("Size1(" + size1 + ")");
		}
		return ret.toString();
	}

}
