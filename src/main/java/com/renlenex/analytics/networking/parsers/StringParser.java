/*
 * Reads a whole InputStream into memory and decodes it as text, through one lazily created shared
 * instance that uses UTF-8.
 */
package com.renlenex.analytics.networking.parsers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class StringParser implements IStreamParser<String> {
	private static StringParser instance;
	private static final String defaultEncoding = Charset.forName("UTF-8").name();
	private final String encoding;

	private StringParser(final String encoding) {
		this.encoding = encoding;
	}

	public synchronized static StringParser instance() {
		if (null == instance) {
			instance = new StringParser(defaultEncoding);
		}
		return instance;
	}

	public String parse(InputStream stream) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int bytesRead;
		// read returns -1 only at end of stream. The stream is not closed here, so the caller
		// still owns it.
		while ((bytesRead = stream.read(buffer, 0, buffer.length)) != -1) {
			baos.write(buffer, 0, bytesRead);
		}
		final byte[] rawData = baos.toByteArray();
		// Decoding runs once over all the bytes, so a multi-byte character split across two
		// 8192-byte reads still decodes correctly.
		return new String(rawData, encoding);
	}
}
