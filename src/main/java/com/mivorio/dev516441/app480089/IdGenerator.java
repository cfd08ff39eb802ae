/*
 * Hands out request codes counting up from 1; the atomic increment gives concurrent callers
 * distinct values.
 */
package com.mivorio.dev516441.app480089;

import java.util.concurrent.atomic.AtomicInteger;

/*
 * Process-unique request codes for PendingIntents.
 */
public class IdGenerator {
	private static final AtomicInteger nextId = new AtomicInteger(1);

	static int next() {
		return nextId.getAndIncrement();
	}
}
