/*
 * Stores cache entries in a DiskLruCache as two JSON values per key: index 0 holds the metadata
 * and index 1 the value. put and get share one lock, reopen the cache when it is absent or closed,
 * and log and swallow I/O failures. On read, the metadata decides expiry before the entry's loader
 * parses the value stream.
 */
package garteto.cache;

import com.jakewharton.DiskLruCache;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import garteto.util.GsonProvider;
import garteto.util.Logger;

public class DiskCache {
	
	public static final Object TAG;
	public static String cacheDirectory;
	private static DiskCache instance;
	public final Object lock;
	public int appVersion;
	private DiskLruCache lruCache;

	static {
		TAG = DiskCache.class.getSimpleName();
	}

	private DiskCache() {
		this.lock = new Object();
	}

	public static DiskCache getInstance() {
		if (instance == null) {
			instance = new DiskCache();
		}

		return instance;
	}

	/**
	 * Reads the static cacheDirectory and appVersion, so both need setting before the first put or
	 * get; value count 2 matches the two streams, and the size cap is 10 MiB. On IOException
	 * lruCache keeps its previous value.
	 */
	public final void openCache() {
		try {
			this.lruCache = DiskLruCache.open(new File(cacheDirectory),
					this.appVersion, 2, 10485760L);
		} catch (IOException e) {
			Logger.logDebug(TAG, "Got unexpected exception: " + e.getMessage());
		}

	}

	public final void put(CacheEntry<?> cacheEntry) {
		synchronized (this.lock) {
			if (this.lruCache == null || this.lruCache.isClosed()) {
				this.openCache();
			}

			if (this.lruCache != null && cacheEntry != null) {
				DiskLruCache.Editor editor = null;
				try {
					// DiskLruCache returns a null editor while another edit on the same key is
					// open, and the entry is then not written.
					editor = this.lruCache.edit(cacheEntry.cacheKey);
					if (editor != null) {
						writeEntry(cacheEntry, editor.newOutputStream(0), 0);
						writeEntry(cacheEntry, editor.newOutputStream(1), 1);
						// Both streams are written first, because DiskLruCache publishes an
						// entry's values only once they are committed.
						editor.commit();
						this.lruCache.flush();
					}
				} catch (IOException e) {
					Logger.logDebug(TAG, "Got unexpected exception: " + e.getMessage());
					// A failed edit is aborted so that the key can be edited again.
					if (editor != null) {
						editor.abortUnlessCommitted();
					}
				}
			}
		}
	}

	private static JsonWriter writeEntry(CacheEntry<?> entry,
			OutputStream cacheOutputStream, int streamIndex) {
		JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(
				new BufferedOutputStream(cacheOutputStream)));
		// The time is stamped on each call, so stream 0 keeps the stamp taken while the metadata
		// was written.
		entry.setCreatedMillis(System.currentTimeMillis());
		if (streamIndex == 0) {
			GsonProvider.getGson().toJson(entry.metadata, entry.metadata.getClass(),
					jsonWriter);
		} else if (streamIndex == 1) {
			// Serialising by the value's runtime class writes the fields of subclasses too.
			GsonProvider.getGson().toJson(entry.value, entry.value.getClass(), jsonWriter);
		}

		try {
			jsonWriter.flush();
		} catch (IOException e) {
			Logger.logDebug(TAG, "Got unexpected exception: " + e.getMessage());
		}

		return jsonWriter;
	}

	public final <T> T get(CacheEntry<T> entry) {
		synchronized (this.lock) {
			if (this.lruCache == null || this.lruCache.isClosed()) {
				this.openCache();
				return this.readEntry(entry);
			} else {
				return this.readEntry(entry);
			}
		}
	}

	private <T> T readEntry(CacheEntry<T> entry) {
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = this.lruCache.get(entry.cacheKey);
			if (snapshot == null) {
				return null;
			}

			JsonReader jsonReader = new JsonReader(
					new InputStreamReader(
							new BufferedInputStream(snapshot.getInputStream(0))));
			CacheMetadata metadata = GsonProvider.getGson().fromJson(jsonReader,
					CacheMetadata.class);
			entry.setCreatedMillis(metadata.createdMillis);
			// Example: created at 1000 with period 500 and read at 1600 gives 1500 < 1600, so the
			// entry is expired; a period of 0 skips the check.
			if (metadata.validPeriod != 0L
					&& metadata.validPeriod + metadata.createdMillis < System
							.currentTimeMillis()) {
				// The entry is marked non-cacheable even when policy 2 still returns the stale
				// value.
				entry.cacheable = false;
				// an expired entry is still read only under policy 2
				if (entry.policy != 2) {
					return null;
				}
			}

			T value = entry.loader
					.parse(new BufferedInputStream(snapshot.getInputStream(1)));
			this.lruCache.flush();
			return value;
		} catch (Exception e) {
			Logger.logDebug(TAG, "Got unexpected exception: " + e.getMessage());
			return null;
		} finally {
			// Closing the snapshot releases both of its input streams.
			if (snapshot != null) {
				try {
					snapshot.close();
				} catch (Exception e) {
					Logger.logDebug(TAG, "Got unexpected exception: "
							+ e.getMessage());
				}
			}
		}
	}
}
