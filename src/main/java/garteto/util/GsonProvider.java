package garteto.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class GsonProvider {
   private static Gson gson = null;

   /**
    * Built on the first call and reused on every later call.
    */
   public static Gson getGson() {
      if(gson == null) {
         // Upper camel case capitalises the first letter of each field's JSON name.
         // In this pattern the quoted Z is a literal letter, not a zone offset; one adapter serves
         // Date, Timestamp and java.sql.Date with it.
         gson = new GsonBuilder()
               .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
               .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
               .create();
      }
      return gson;
   }
}
