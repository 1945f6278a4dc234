package com.renlenex.analytics.networking.parsers;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for every stream parser.
 * 
 * @param <T>
 *            generic parameter.
 */
public interface IStreamParser<T> {
	T parse(InputStream stream) throws IOException;
}
