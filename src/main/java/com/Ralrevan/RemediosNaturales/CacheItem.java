package com.Ralrevan.RemediosNaturales;

/**
 * What the audio cache keeps for one download URI: its status, the path and name of its file,
 * its size and whether the file was downloaded.
 */
public class CacheItem
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public String path = "";
    public String name = "";
    public int size;
    public boolean downloaded;

    public CacheItem()
    {
    }

    public CacheItem(CacheItem other)
    {
        status = other.status;
        path = other.path;
        name = other.name;
        size = other.size;
        downloaded = other.downloaded;
    }

    /**
     * Returns a new empty item: what the cache gives for a key it does not hold.
     */
    public static CacheItem getEmpty()
    {
        return(new CacheItem());
    }
}
