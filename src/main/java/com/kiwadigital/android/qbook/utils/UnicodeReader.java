/*
 * Wraps a byte stream in a character reader whose charset comes from a leading byte-order mark.
 * The constructor peeks at up to three bytes through a pushback stream and picks UTF-8, UTF-16BE
 * or UTF-16LE when a mark matches. It pushes back every peeked byte that is not part of the mark,
 * then builds the one InputStreamReader that both overrides delegate to.
 */
package com.kiwadigital.android.qbook.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads text in the encoding its byte-order mark names (UTF-8 or UTF-16), skipping the mark;
 * without a mark the default encoding is used.
 */
public class UnicodeReader extends Reader {
	private static final int BOM_SIZE = 3;
	private final InputStreamReader reader;

	public UnicodeReader(InputStream in, String defaultEncoding) throws IOException {
		PushbackInputStream input = new PushbackInputStream(in, BOM_SIZE);
		byte[] bom = new byte[BOM_SIZE];
		int read = 0;
		// One read may return fewer bytes than asked, so the loop repeats until three bytes are in
		// or the stream ends; a short stream leaves read below 3.
		for (int n; read < BOM_SIZE && (n = input.read(bom, read, BOM_SIZE - read)) != -1; read += n) {
		}
		String encoding = defaultEncoding;
		int bomLength = 0;
		if (read >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
			encoding = "UTF-8";
			bomLength = 3;
		} else if (read >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
			encoding = "UTF-16BE";
			bomLength = 2;
		} else if (read >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
			encoding = "UTF-16LE";
			bomLength = 2;
		}
		// Example: bytes FE FF 41 give read 3 and bomLength 2, so only 0x41 is pushed back; with
		// no mark, all bytes read go back.
		if (read > bomLength) {
			input.unread(bom, bomLength, read - bomLength);
		}
		reader = new InputStreamReader(input, encoding);
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException {
		return reader.read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
