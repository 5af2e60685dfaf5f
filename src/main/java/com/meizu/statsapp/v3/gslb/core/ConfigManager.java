/*
 * Package-private singleton holding the locator's fixed settings; every caller shares the one
 * eagerly built INSTANCE.
 */
package com.meizu.statsapp.v3.gslb.core;

/**
 * The locator's settings.
 */
class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    static ConfigManager getInstance() {
        return INSTANCE;
    }

    /** How long a record is valid when the server gives no expiry: 30 minutes. */
    long getDefaultExpireTime() {
        // 30 min × 60 s × 1000 ms = 1,800,000 ms; the L suffix makes the product a long.
        return 30 * 60 * 1000L;
    }
}
