// Stand-in for Brigadier's StringReader (stubs/, see README).
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
	private final String string;
	private int cursor;

	public StringReader(String string) {
		this.string = string;
	}

	public StringReader(StringReader other) {
		this(other.string);
		cursor = other.cursor;
	}

	public String getString() { return string; }
	public int getCursor() { return cursor; }
	public void setCursor(int cursor) { this.cursor = cursor; }
	public boolean canRead(int length) { return cursor + length <= string.length(); }
	public boolean canRead() { return canRead(1); }
	public char peek() { return string.charAt(cursor); }
	public void skip() { cursor++; }
	public String getRemaining() { return string.substring(cursor); }

	/**
	 * Takes any Unicode letter or digit, where Brigadier allows only ASCII letters, digits and
	 * _-.+ in an unquoted string.
	 */
	public String readUnquotedString() {
		int start = cursor;
		while (canRead() && (Character.isLetterOrDigit(peek()) || "_-.+".indexOf(peek()) >= 0)) skip();
		return string.substring(start, cursor);
	}

	/** Reads up to the next space: player names and selectors. */
	public String readWord() {
		int start = cursor;
		while (canRead() && peek() != ' ') skip();
		return string.substring(start, cursor);
	}

	public int readInt() throws CommandSyntaxException {
		int start = cursor;
		while (canRead() && (Character.isDigit(peek()) || peek() == '-')) skip();
		try {
			return Integer.parseInt(string.substring(start, cursor));
		} catch (NumberFormatException e) {
			cursor = start;
			throw new CommandSyntaxException("Expected integer at position " + start);
		}
	}
}
