/*
 * Service base adding only a protected tag that subclasses can override.
 */
package com.meizu.platform.base;

import android.app.Service;

public abstract class WorkService extends Service {
    protected String tag = "WorkService";
}
