/*
 * Thin gate over android.util.Log: when enabled is false nothing is logged and 0 is returned,
 * otherwise Log's own return value is passed back.
 */
package garteto.util;

import android.util.Log;

public final class Logger {

   public static boolean enabled = true;
   private static String tag = "sin";


   public static int logInfo(String logTag, String message) {
      return enabled?Log.i(logTag, message):0;
   }

   /**
    * The parts are concatenated into the message under the fixed tag, so a leading TAG argument
    * becomes message text, not the log tag.
    */
   public static int logDebug(Object ... parts) {
      if(enabled) {
         StringBuilder builder = new StringBuilder();

         for(int i = 0; i < parts.length; ++i) {
            builder.append(parts[i]);
         }

         return Log.d(tag, builder.toString());
      } else {
         return 0;
      }
   }

   public static int logDebugTagged(String logTag, Object ... parts) {
      if(enabled) {
         StringBuilder builder = new StringBuilder();

         for(int i = 0; i < parts.length; ++i) {
            builder.append(parts[i]);
         }

         return Log.d(logTag, builder.toString());
      } else {
         return 0;
      }
   }
}
