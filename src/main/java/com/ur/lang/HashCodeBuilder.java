package com.ur.lang;

/**
 * Builds hash codes field by field through reflection.
 */
public class HashCodeBuilder {

	/**
	 * Computes a hash code from the fields of an object through reflection.
	 * @param object the object to hash
	 * @param excludeFields the names of the fields to leave out
	 * @return the hash code
	 */
	public static int reflectionHashCode(Object object, String[] excludeFields) {
		// Exclude the same fields as in reflectionEquals, so that equal objects keep equal hash
		// codes.
		return org.apache.commons.lang3.builder.HashCodeBuilder.reflectionHashCode(object, excludeFields);
	}
}
