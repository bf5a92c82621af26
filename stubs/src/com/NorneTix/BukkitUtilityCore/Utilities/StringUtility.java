// Stand-in for BukkitUtilityCore's StringUtility: colour codes, trimming and money.
package com.NorneTix.BukkitUtilityCore.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StringUtility {

	/** Turns &amp; colour codes into section-sign codes. */
	public static String format(String text) {
		return text.replaceAll("(?i)&([0-9a-fk-or])", "\u00a7$1");
	}

	public static List<String> format(List<String> lines) {
		List<String> formatted = new ArrayList<String>();
		for (String line : lines) {
			formatted.add(format(line));
		}
		return formatted;
	}

	public static String trim(String text, int length) {
		return text.length() > length ? text.substring(0, length) : text;
	}

	/** For example, 1234 gives "$1,234". */
	public static String formatMoney(double amount) {
		return new DecimalFormat("$#,##0").format(amount);
	}
}
