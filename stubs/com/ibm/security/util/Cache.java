/*
 * Stand-in for the outside class com.ibm.security.util.Cache: a memory cache of objects.
 * It hands on to java.base's sun.security.util.Cache.
 */
package com.ibm.security.util;

public final class Cache {
    private final sun.security.util.Cache<Object, Object> cache;

    private Cache(sun.security.util.Cache<Object, Object> cache) {
        this.cache = cache;
    }

    /** A cache of at most size entries, which the garbage collector may clear. */
    public static Cache newSoftMemoryCache(int size) {
        return new Cache(sun.security.util.Cache.newSoftMemoryCache(size));
    }

    public void clear() {
        cache.clear();
    }

    public Object get(Object key) {
        return cache.get(key);
    }

    public void put(Object key, Object value) {
        cache.put(key, value);
    }

    /** A cache key that compares a byte array by its contents. */
    public static class EqualByteArray extends sun.security.util.Cache.EqualByteArray {
        public EqualByteArray(byte[] bytes) {
            super(bytes);
        }
    }
}
