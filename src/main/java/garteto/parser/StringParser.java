/*
 * Reads a whole stream into memory and decodes it as one UTF-8 string; the constructor is private,
 * so callers share the single lazily created instance.
 */
package garteto.parser;

import java.nio.charset.StandardCharsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringParser implements Parser {

   private static final String CHARSET_NAME = StandardCharsets.UTF_8.name();
   private static StringParser instance;
   private final String charset;


   private StringParser(String charset) {
      this.charset = charset;
   }

   @Override
   public final Object parse(InputStream stream) throws IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];

      while(true) {
         int read = stream.read(buffer, 0, buffer.length);
         if(read == -1) {
            // Decoding only at end of stream keeps multi-byte characters that are split across
            // 8192-byte reads intact; an empty stream gives an empty string.
            return new String(output.toByteArray(), this.charset);
         }

         output.write(buffer, 0, read);
      }
   }

   public static synchronized StringParser getInstance() {
      if(instance == null) {
         instance = new StringParser(CHARSET_NAME);
      }

      return instance;
   }
}
