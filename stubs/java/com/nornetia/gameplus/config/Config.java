/*
 * Stand-in for the GamePlus SDK's configuration. DOMAIN is a setting: the system property
 * "gameplus.domain", defaulting to a host under .example like the code's other URLs; tests point it
 * at a local server. RANDOM_KEY is the DESede key of the request bodies.
 */
package com.nornetia.gameplus.config;

public class Config {
    public static String DOMAIN = System.getProperty("gameplus.domain", "http://gameplus.example");
    public static String RANDOM_KEY = "gameplus-request-key-24b";
}
