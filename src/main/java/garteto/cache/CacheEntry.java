/*
 * Holds one value to cache together with its metadata, read policy, parser and disk key; DiskCache
 * writes and reads entries only through these fields.
 */
package garteto.cache;

import com.renlenex.common.util.KeyUtils;

import garteto.parser.Parser;

public final class CacheEntry<T> {
	
	public T value;
	public int policy;
	String cacheKey;
	public CacheMetadata metadata;
	public boolean cacheable;
	public Parser<T> loader;

	public CacheEntry(int policy) {
		this.cacheable = true;
		this.metadata = new CacheMetadata();
		this.policy = policy;
	}

	public final void setCreatedMillis(long createdMillis) {
		this.metadata.createdMillis = createdMillis;
	}

	public final void setKey(String key) {
		// The stored key is the KeyUtils form of the given string, not the raw string.
		this.cacheKey = KeyUtils.toKey(key);
	}
}
