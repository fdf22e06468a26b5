/*
 * Clears Parse's static state, and if Parse.destroy() throws NullPointerException, resets the core
 * and plugin registries directly instead.
 */
package com.parse;

/** Parse keeps static state across Robolectric tests; Parse.destroy() is package-private. */
public final class ParseReset {
	public static void reset() {
		try {
			Parse.destroy();
		} catch (NullPointerException e) {
			ParseCorePlugins.getInstance().reset();
			ParsePlugins.reset();
		}
	}
}
