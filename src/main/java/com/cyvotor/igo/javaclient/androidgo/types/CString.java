package com.cyvotor.igo.javaclient.androidgo.types;

/**
 * A string sent to iGO as a one-byte-per-char CSTRING instead of a UTF-8 WSTRING.
 */
public class CString {
	private String mString;

	public CString(String string) {
		mString = string;
	}

	public int length() {
		// The length in chars, which is also the byte count sent, at one byte per char.
		return mString.length();
	}

	public char charAt(int index) {
		return mString.charAt(index);
	}

	@Override
	public String toString() {
		return mString;
	}
}
