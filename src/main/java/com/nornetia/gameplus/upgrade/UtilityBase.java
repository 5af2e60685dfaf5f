/*
 * Abstract base whose only contract is getLogger, so each subclass picks its own log4j Logger.
 */
package com.nornetia.gameplus.upgrade;

import org.apache.log4j.Logger;

/**
 * The base of the upgrade utilities: each logs through its own log4j logger.
 */
public abstract class UtilityBase {
	public abstract Logger getLogger();
}
