/*
 * Declares the audio cache operations the screens call. Most are keyed by a track's uri and let a
 * caller query an entry, update its progress, state or kept flag, and start or cancel its
 * download.
 */
package net.mivorio.dev260045.app472738;

import net.mivorio.dev260045.app472738.CacheItem.CacheState;

/**
 * What the station screens ask of the audio cache (implemented by {@link AudioCacheService}).
 */
public interface CacheHelper
{
    void selectFile(String fileName);

    void mergeAndDelete(String fileName);

    boolean contains(String uri);

    CacheItem getItem(String uri);

    void setProgress(String uri, int progressPercent);

    void setStatus(String uri, CacheState cacheState);

    void setSaved(String uri, boolean saved);

    boolean isInCache(String uri);

    String getCachedPath(String uri);

    boolean download(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String key);
}
