/*
 * Builds parsers that read a whole response stream as one JSON text and turn it into a single
 * object of the requested class through the shared Gson instance. Any failure in reading, parsing
 * or casting is rethrown as one Exception whose message carries the class name.
 */
package com.renlenex.privateapi.parsers;

import com.google.gson.Gson;
import com.google.gson.internal.Primitives;

import java.io.InputStream;
import java.util.Scanner;

import garteto.parser.Parser;
import garteto.util.GsonProvider;

public class ResponseParserFactory {

    /**
     * NOTE: Response must contain only 1 object!
     */
    public static <T> Parser<T> createSimpleResponseParser(final Class<T> clazz) {
        return new Parser<T>() {
            @Override
            public final T parse(InputStream is) throws Exception {
                try {
                    // The "\\A" delimiter matches only at the start of input, so next() returns
                    // the whole stream as one token; an empty stream makes next() throw, and the
                    // catch below handles it.
                    String json = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
                    Gson gson = GsonProvider.getGson();
                    Object object;
                    if (json == null) {
                        object = null;
                    } else {
                        object = gson.fromJson(json, clazz);
                    }
                    // Primitives.wrap maps a primitive class such as int.class to Integer.class,
                    // so the cast also works for primitive targets.
                    return Primitives.wrap(clazz).cast(object);
                } catch (Exception e) {
                    // The message joins the class name with the original exception's message.
                    throw new Exception("Unable to deserialize class " +
                            clazz.getName() + "  " + e.getMessage());
                }
            }
        };
    }
}
