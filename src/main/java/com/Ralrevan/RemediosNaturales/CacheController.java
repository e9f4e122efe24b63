package com.Ralrevan.RemediosNaturales;

/**
 * What a bound client asks of the audio cache service: it queries and sets the cache's items.
 */
public interface CacheController
{
    boolean hasItem(String key);
    CacheItem getItem(String key);
    boolean isReady(String key);
    String getItemPath(String key);
    String getItemName(String key);
    String getCacheDirectory();
    void setItemSize(String key, int size);
    void setItemFlag(String key, boolean flag);
    void setItemStatus(String key, CacheItem.Status status);
    void setItemSizeAndStatus(String key, int size, CacheItem.Status status);
}
