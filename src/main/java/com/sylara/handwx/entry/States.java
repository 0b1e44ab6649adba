/*
 * Checks a state code against a fixed set of 52 two-letter codes: 50 states, DC and PR.
 */
package com.sylara.handwx.entry;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The two-letter postal codes of the US states, the District of Columbia and Puerto Rico.
 */
public class States {
	static final Set<String> codes = new HashSet<String>(Arrays.asList(
			"AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA",
			"HI", "ID", "IL", "IN", "IA", "KS", "KY", "LA", "ME", "MD", "MA",
			"MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH", "NJ", "NM", "NY",
			"NC", "ND", "OH", "OK", "OR", "PA", "PR", "RI", "SC", "SD", "TN",
			"TX", "UT", "VT", "VA", "WA", "WV", "WI", "WY"));

	/**
	 * The code must already be upper case, e.g. "NY".
	 */
	public static boolean isStateValid(String state) {
		// The lookup is exact and case-sensitive: "ny" and " NY" return false, and so does null,
		// because HashSet.contains(null) is false when no null was added.
		return codes.contains(state);
	}
}
