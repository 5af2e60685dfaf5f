package com.meizu.statsapp;

// The usage stats service's binder interface.
interface IUsageStatsManager {
}
