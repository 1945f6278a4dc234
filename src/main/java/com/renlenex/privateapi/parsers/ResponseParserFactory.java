package com.renlenex.privateapi.parsers;

import com.socialin.gson.Gson;
import com.socialin.gson.internal.Primitives;
import com.socialin.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.StringReader;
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
                // The \A delimiter makes the whole stream a single token. An empty stream makes
                // next() throw, which ends in the wrapped exception below.
                try {
                    String json = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
                    Gson gson = GsonProvider.getGson();
                    Object object;
                    if (json == null) {
                        object = null;
                    } else {
                        JsonReader jsonReader = new JsonReader(new StringReader(json));
                        object = gson.fromJson(jsonReader, clazz);
                        // Throws when data follows the first JSON value, which enforces the
                        // one-object rule in the note above.
                        Gson.assertFullConsumption(object, jsonReader);
                    }
                    // wrap lets a primitive class cast its boxed value.
                    return Primitives.wrap(clazz).cast(object);
                } catch (Exception e) {
                    // The original exception type and stack are dropped; only the message is kept.
                    throw new Exception("Unable to deserialize class " +
                            clazz.getName() + "  " + e.getMessage());
                }
            }
        };
    }
}
