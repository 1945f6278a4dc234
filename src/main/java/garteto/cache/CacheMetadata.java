/*
 * Gson-serialised age data; a zero valid period means the entry never expires.
 */
package garteto.cache;

public class CacheMetadata {

	@com.google.gson.annotations.SerializedName("cache_valid_period")
	public long validPeriod = 0L;
	@com.google.gson.annotations.SerializedName("date_created_millis")
	long createdMillis;
}
