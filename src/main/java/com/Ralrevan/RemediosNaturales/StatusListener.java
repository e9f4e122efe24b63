package com.Ralrevan.RemediosNaturales;

/**
 * Told of each status set on an item of the audio cache.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
