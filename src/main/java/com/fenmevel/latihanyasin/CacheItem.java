package com.fenmevel.latihanyasin;

/**
 * The cache state of one track: its download status, whether its file is cached, where, and
 * its index in the list.
 */
public final class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * A new item is READY and not cached, with an empty path and index -1.
     */
    public Status status = Status.READY;
    public boolean cached;
    public String path = "";
    public int index = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
