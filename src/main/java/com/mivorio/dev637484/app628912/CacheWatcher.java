package com.mivorio.dev637484.app628912;

/** The cache as Audio158710 holds it: the same slot the other screens type as CacheStore. */
public interface CacheWatcher extends CacheStore {
}
