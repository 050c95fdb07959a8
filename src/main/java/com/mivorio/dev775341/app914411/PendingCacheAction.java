package com.mivorio.dev775341.app914411;

/**
 * A cache request a screen holds until AudioCacheService is bound. Nothing sets one yet; the
 * screen only clears its field.
 */
public class PendingCacheAction {
}
