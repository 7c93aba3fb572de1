package net.mivorio.dev260045.app472738;

import net.mivorio.dev260045.app472738.CacheItem.CacheState;

/**
 * Told by an {@link AudioCacheMap} whenever one of its entries changes.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheState state);
}
