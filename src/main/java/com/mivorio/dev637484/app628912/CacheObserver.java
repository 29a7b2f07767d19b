package com.mivorio.dev637484.app628912;

/** The cache as Audio158725 holds it: the same slot the other screens type as CacheStore. */
public interface CacheObserver extends CacheStore {
}
