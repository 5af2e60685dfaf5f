/*
 * Holds a located domain's addresses with the time they were fetched and their lifetime; ips
 * starts empty and grows through addIp in the order the addresses are added.
 */
package com.meizu.statsapp.v3.gslb.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A domain's addresses, as located at a time, valid for an expiry in milliseconds.
 */
class DomainRecord {
    final long time;
    final long expire;
    final List<IpTarget> ips = new ArrayList<IpTarget>();

    DomainRecord(long time, long expire) {
        this.time = time;
        this.expire = expire;
    }

    void addIp(IpTarget ip) {
        ips.add(ip);
    }
}
