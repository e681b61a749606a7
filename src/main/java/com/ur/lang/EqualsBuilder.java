package com.ur.lang;

/**
 * Compares objects field by field through reflection.
 */
public class EqualsBuilder {

	/**
	 * Compares the fields of two objects through reflection.
	 * @param lhs the first object
	 * @param rhs the second object
	 * @param excludeFields the names of the fields to leave out
	 * @return true if every compared field is equal
	 */
	public static boolean reflectionEquals(Object lhs, Object rhs, String[] excludeFields) {
		// Delegates to Commons Lang, which never compares static or transient fields; names in
		// excludeFields are skipped too.
		return org.apache.commons.lang3.builder.EqualsBuilder.reflectionEquals(lhs, rhs, excludeFields);
	}
}
