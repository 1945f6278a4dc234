package garteto.cache;

public class CacheMetadata {

	/**
	 * Zero means the entry never expires; otherwise it is the number of milliseconds after
	 * createdMillis.
	 */
	@garteto.aq.a(a = "cache_valid_period")
	public long validPeriod = 0L;
	@garteto.aq.a(a = "date_created_millis")
	long createdMillis;
}
