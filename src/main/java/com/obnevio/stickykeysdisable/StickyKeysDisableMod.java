/*
 * fabric client entry point that starts the shared controller; the static hooks forward focus
 * changes and client shutdown to it.
 */
package com.obnevio.stickykeysdisable;

import net.fabricmc.api.ClientModInitializer;

public class StickyKeysDisableMod implements ClientModInitializer {

	public static final String MOD_ID = AntiStickyK.MOD_ID;

	@Override
	public void onInitializeClient() {
		AntiStickyK.start();
	}

	public static void onFocusChanged(boolean focused) {
		AntiStickyK.onFocusChanged(focused);
	}

	public static void onClientClose() {
		AntiStickyK.onClientClose();
	}
}
