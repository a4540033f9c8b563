package org.cyvevio.cache;

/**
 * A cache region handed to IDSCache.start.
 */
public class CacheRegion {

}
