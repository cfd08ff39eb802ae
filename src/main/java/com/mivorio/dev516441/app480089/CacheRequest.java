package com.mivorio.dev516441.app480089;

// Marks a holder of cache requests; its listener hears every state change of an item.
public interface CacheRequest {
	interface StatusListener {
		/**
		 * AudioCacheMap calls this outside its lock, with the item's current state.
		 */
		void setItemStatus(String item, CacheItem.CacheState status);
	}
}
