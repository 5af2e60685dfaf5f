/*
 * Immutable pair of a domain name and one of its IP addresses.
 */
package com.meizu.statsapp.v3.gslb.core;

/**
 * One address of a domain.
 */
class IpTarget {
    final String domain;
    final String ip;

    IpTarget(String domain, String ip) {
        this.domain = domain;
        this.ip = ip;
    }
}
