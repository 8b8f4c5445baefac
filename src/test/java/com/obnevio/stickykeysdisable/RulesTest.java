/*
 * Unit checks of StickyKeysController's static hotkey bit rules and of SessionState's byte form,
 * run without any client process or file.
 */
package com.obnevio.stickykeysdisable;

import static com.obnevio.stickykeysdisable.StickyKeysController.clearHotkey;
import static com.obnevio.stickykeysdisable.StickyKeysController.shouldClearHotkey;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

final class RulesTest {

	@Test
	void hotkeyBitsAreClearedOnlyWhileTheFeatureIsOff() {
		// 0x0C holds the 4 and 8 bits with the 1 bit unset and is expected true; 0x0D adds the 1
		// bit and 0x00 holds neither hotkey bit, so both are expected false.
		assertTrue(shouldClearHotkey(0x0C, 1, 4, 8));
		assertFalse(shouldClearHotkey(0x0D, 1, 4, 8));
		assertFalse(shouldClearHotkey(0x00, 1, 4, 8));
		// 0x7E loses 4 and 8 to give 0x72, while 0x7F, with the 1 bit set, comes back unchanged.
		assertEquals(0x72, clearHotkey(0x7E, 1, 4, 8));
		assertEquals(0x7F, clearHotkey(0x7F, 1, 4, 8));
	}

	@Test
	void sessionStateKeepsEveryFieldAndReadsOldKeys() {
		SessionState state = new SessionState();
		state.stickyFlags = 510;
		state.filterFlags = 126;
		state.filterWait = 1000;
		state.filterDelay = 500;
		state.filterRepeat = 300;
		state.filterBounce = 7;
		state.toggleFlags = 62;
		state.stickyChanged = true;
		state.toggleChanged = true;
		state.upsert(42, 99, true);
		state.upsert(43, 0, false);
		SessionState back = SessionState.fromBytes(state.toBytes());
		assertTrue(back.loaded);
		// Comparing the bytes rather than single fields checks that the round trip keeps every
		// field, including both upserted clients.
		assertArrayEquals(state.toBytes(), back.toBytes());

		// Text with no v= line is still parsed, and a client=5:7:1 line counts as a focused
		// client.
		SessionState old = SessionState.fromBytes(
				"stickyFlags=3\nstickyChanged=true\nclient=5:7:1\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(old.stickyChanged);
		assertTrue(old.someoneFocused());
	}

	@Test
	void sessionStateRejectsOtherVersionsAndShortClientLines() {
		assertThrows(IllegalArgumentException.class,
				() -> SessionState.fromBytes("v=2\n".getBytes(StandardCharsets.UTF_8)));
		// A client entry needs three colon-separated fields; two fields give null rather than an
		// exception.
		assertNull(SessionState.OpenClient.parse("5:7"));
	}
}
