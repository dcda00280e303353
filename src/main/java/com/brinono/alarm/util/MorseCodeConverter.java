package com.brinono.alarm.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns a text into its Morse code as a vibration pattern: off and on times in milliseconds, starting with off.
 */
public class MorseCodeConverter {

	private static final long UNIT = 100;
	static final long DOT = UNIT;
	static final long DASH = UNIT * 3;
	static final long GAP = UNIT;
	static final long LETTER_GAP = UNIT * 3;
	static final long WORD_GAP = UNIT * 7;

	private static final String[] LETTERS = { ".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..",
			".---", "-.-", ".-..", "--", "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--",
			"-..-", "-.--", "--.." };

	private static final String[] DIGITS = { "-----", ".----", "..---", "...--", "....-", ".....", "-....",
			"--...", "---..", "----." };

	private static String code(char c) {
		if (c >= 'A' && c <= 'Z') {
			return LETTERS[c - 'A'];
		} else if (c >= '0' && c <= '9') {
			return DIGITS[c - '0'];
		}
		return null;
	}

	/**
	 * @return the pattern for Vibrator.vibrate(long[], int); a text that ends in a space ends with a word's gap
	 */
	public static long[] pattern(String text) {
		List<Long> times = new ArrayList<Long>();
		long gap = 0;
		for (char c : text.toUpperCase(Locale.ENGLISH).toCharArray()) {
			String code = code(c);
			if (code == null) {
				// a space (or a sign without code) parts the words
				if (!times.isEmpty()) {
					gap = WORD_GAP;
				}
				continue;
			}
			for (int i = 0; i < code.length(); i++) {
				times.add(gap);
				times.add(code.charAt(i) == '.' ? DOT : DASH);
				gap = GAP;
			}
			gap = LETTER_GAP;
		}
		if (gap == WORD_GAP) {
			times.add(gap);
		}
		long[] pattern = new long[times.size()];
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = times.get(i);
		}
		return pattern;
	}
}
