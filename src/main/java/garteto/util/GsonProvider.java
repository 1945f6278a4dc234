package garteto.util;

import com.socialin.gson.FieldNamingPolicy;
import com.socialin.gson.c;
import com.socialin.gson.d;
import com.socialin.gson.l;
import com.socialin.gson.n;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class GsonProvider {

   private static c gson = null;

   /**
    * Built on the first call and reused on every later call.
    */
   public static c getGson() {
      if(gson == null) {
         d gsonBuilder = new d();
         // Upper camel case capitalises the first letter of each field's JSON name.
         gsonBuilder.c = FieldNamingPolicy.UPPER_CAMEL_CASE;
         // In this pattern the quoted Z is a literal letter, not a zone offset.
         gsonBuilder.g = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
         List<n> typeFactories = new ArrayList<>();
         typeFactories.addAll(gsonBuilder.e);
         // The order is kept: entries from e are reversed, then f follows unchanged, and the date
         // adapters go last.
         Collections.reverse(typeFactories);
         typeFactories.addAll(gsonBuilder.f);
         String datePattern = gsonBuilder.g;
         int dateStyle = gsonBuilder.h;
         int timeStyle = gsonBuilder.i;
         com.socialin.gson.a dateTypeAdapter;
         // The pattern is set just above and is not blank, so only the else branch runs here.
         if(datePattern == null || "".equals(datePattern.trim())) {
            if(dateStyle != 2 && timeStyle != 2) {
               dateTypeAdapter = new com.socialin.gson.a(dateStyle, timeStyle);
               typeFactories.add(l.a(garteto.as.a.a(Date.class), dateTypeAdapter));
               typeFactories.add(l.a(garteto.as.a.a(Timestamp.class), dateTypeAdapter));
               typeFactories.add(l.a(garteto.as.a.a(java.sql.Date.class), dateTypeAdapter));
            }
         } else {
            // One adapter serves all three date types with the same pattern.
            dateTypeAdapter = new com.socialin.gson.a(datePattern);
            typeFactories.add(l.a(garteto.as.a.a(Date.class), dateTypeAdapter));
            typeFactories.add(l.a(garteto.as.a.a(Timestamp.class), dateTypeAdapter));
            typeFactories.add(l.a(garteto.as.a.a(java.sql.Date.class), dateTypeAdapter));
         }

         gson = new c(gsonBuilder.a, gsonBuilder.c, gsonBuilder.d, false, false, false, gsonBuilder.j, false, false, gsonBuilder.b_3, typeFactories);
      }

      return gson;
   }
}
