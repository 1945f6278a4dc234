/*
 * Turns an input stream into a typed value; parse may throw any Exception.
 */
package garteto.parser;

import java.io.InputStream;

public interface Parser<T> {

   T parse(InputStream stream) throws Exception;
}
