/*
 * Stand-in for the Baidu game SDK (sign-in and billing): its activity analytics, unused here.
 */
package com.baidu.gamesdk;

public class ActivityAnalytics {
}
