// Stand-in for BukkitUtilityCore's RomanNumerals.
package com.NorneTix.BukkitUtilityCore.Utilities;

public class RomanNumerals {

	private static final int[] VALUES = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
	private static final String[] NUMERALS = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX",
			"V", "IV", "I" };

	public static String getRomanNumeral(int number) {
		StringBuilder numeral = new StringBuilder();
		for (int i = 0; i < VALUES.length; i++) {
			for (; number >= VALUES[i]; number -= VALUES[i]) {
				numeral.append(NUMERALS[i]);
			}
		}
		return numeral.toString();
	}
}
