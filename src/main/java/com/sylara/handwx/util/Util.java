/*
 * Static helpers for an MD5 hex digest of text, capitalising each word, and a blocking download
 * that decodes an image.
 */
package com.sylara.handwx.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sylara.handwx.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

	/**
	 * The MD5 hash of the text as 32 lower-case hex digits, safe as a file name or key.
	 */
	public static String MD5Encode(String text)
			throws UnsupportedEncodingException {
		try {
			// Hashes the UTF-8 bytes, so the same text gives the same digest on every device; MD5
			// always yields 16 bytes, hence 32 hex digits.
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes("UTF-8"));
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xff turns the signed byte into 0..255, so byte -1 prints as "ff"
				// and byte 10 as "0a".
				hex.append(String.format("%02x", digest[i] & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Rethrown as the method's declared exception, so callers handle one checked type.
			throw new UnsupportedEncodingException(e.getMessage());
		}
	}

	/**
	 * Upper-cases the first letter of each word: "new york" becomes "New York".
	 */
	public static String capitalize(String text) {
		StringBuffer result = new StringBuffer(text.length());
		boolean start = true;
		// An empty text returns an empty string; null fails at text.length().
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			result.append(start ? Character.toUpperCase(c) : c);
			// Only whitespace starts a new word, so "o'neil city" becomes "O'neil City" and a
			// letter after a hyphen is left as it was; no letter is lowered.
			start = Character.isWhitespace(c);
		}
		return result.toString();
	}

	/**
	 * Downloads and decodes an image. Returns null when the data is not an image.
	 */
	public static Bitmap fetchImage(String url) throws MalformedURLException,
			IOException {
		// Connects and reads on the calling thread until the whole body has arrived, so it blocks
		// its caller for the full download.
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] b = new byte[Constants.IO_BUFFER_SIZE];
			int read;
			// The whole body is buffered first because decodeByteArray takes the complete data; an
			// empty body decodes to null.
			while ((read = in.read(b)) != -1) {
				data.write(b, 0, read);
			}
			byte[] bytes = data.toByteArray();
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} finally {
			// Closes the stream whether the read or decode returns or throws.
			in.close();
		}
	}
}
