/*
 * starts one controller per process and, once it attaches, polls the game window's focus every 100
 * ms on a daemon thread and forwards only changes; a shutdown hook and onClientClose both hand
 * back the saved settings.
 */
package com.obnevio.stickykeysdisable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class AntiStickyK {

	static final String MOD_ID = "sticky_keys_disable";
	static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	private static StickyKeysController controller;
	private static Thread focusThread;

	/**
	 * synchronized together with the null check, so repeat calls do nothing; when attach fails,
	 * controller stays null and every callback below is a no-op.
	 */
	static synchronized void start() {
		if (controller != null) {
			return;
		}

		try {
			StickyKeysController c = StickyKeysController.create(LOGGER);
			if (!c.attach()) {
				return;
			}
			controller = c;
			Runtime.getRuntime().addShutdownHook(new Thread(c::restore, "sticky-keys-restore"));
			startFocusPoll();
		} catch (Throwable t) {
			LOGGER.warn("anti stickyk couldn't start, leaving windows settings alone", t);
		}
	}

	static void onFocusChanged(boolean focused) {
		if (controller != null) {
			controller.onFocusChanged(focused);
		}
	}

	static void onClientClose() {
		if (controller != null) {
			controller.restore();
		}
	}

	private static void startFocusPoll() {
		focusThread = new Thread(() -> {
			// null at the start means the first known focus value is always forwarded.
			Boolean last = null;
			while (!Thread.currentThread().isInterrupted()) {
				Boolean focused = WindowFocus.focused();
				if (focused != null && !focused.equals(last)) {
					last = focused;
					onFocusChanged(focused);
				}
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "sticky-keys-focus");
		focusThread.setDaemon(true);
		focusThread.start();
	}
}
