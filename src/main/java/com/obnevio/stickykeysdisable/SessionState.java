/*
 * holds the saved accessibility settings and the list of game clients sharing them, and converts
 * both to and from a line-based key=value text. the controller parses it from the locked session
 * file, prunes and updates the client list, applies settings from it, then writes it back with
 * toBytes.
 */
package com.obnevio.stickykeysdisable;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

final class SessionState {

	static final int VERSION = 1;

	/**
	 * set when a stickyFlags line was read or the controller captured live values; an empty file
	 * leaves it false.
	 */
	boolean loaded;
	int stickyFlags;
	int filterFlags;
	int filterWait;
	int filterDelay;
	int filterRepeat;
	int filterBounce;
	int toggleFlags;
	/**
	 * mark which of the three settings had their hotkey cleared and so must be written back on
	 * restore.
	 */
	boolean stickyChanged;
	boolean filterChanged;
	boolean toggleChanged;

	final List<OpenClient> clients = new ArrayList<>();

	void dropDeadClients() {
		for (Iterator<OpenClient> it = clients.iterator(); it.hasNext();) {
			if (!it.next().stillRunning()) {
				it.remove();
			}
		}
	}

	boolean someoneFocused() {
		for (OpenClient c : clients) {
			if (c.focused) {
				return true;
			}
		}
		return false;
	}

	/**
	 * removing first keeps one entry per pid and start time, so a repeated report updates the
	 * focus flag instead of adding a duplicate; the entry moves to the end of the list.
	 */
	void upsert(long pid, long startedAt, boolean focused) {
		remove(pid, startedAt);
		clients.add(new OpenClient(pid, startedAt, focused));
	}

	void remove(long pid, long startedAt) {
		clients.removeIf(c -> c.pid == pid && c.startedAt == startedAt);
	}

	/**
	 * comments, blank lines and unknown keys are skipped, and a malformed number becomes 0. both
	 * the names written by toBytes (stickyModified, i) and the alternates (stickyChanged, client)
	 * are read. a v line other than 1 throws, which withFile turns into a failed step.
	 */
	static SessionState fromBytes(byte[] bytes) {
		SessionState s = new SessionState();
		if (bytes == null || bytes.length == 0) {
			return s;
		}

		String text = new String(bytes, StandardCharsets.UTF_8);
		for (String line : text.split("\\R")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}

			int eq = line.indexOf('=');
			// eq of -1 (no '=') and 0 (empty key) are both skipped.
			if (eq <= 0) {
				continue;
			}

			String key = line.substring(0, eq);
			String value = line.substring(eq + 1);

			if (key.equals("v")) {
				if (toInt(value, 0) != VERSION) {
					throw new IllegalArgumentException("bad session version: " + value);
				}
			} else if (key.equals("stickyFlags")) {
				s.stickyFlags = toInt(value, 0);
				s.loaded = true;
			} else if (key.equals("filterFlags")) {
				s.filterFlags = toInt(value, 0);
			} else if (key.equals("filterWait")) {
				s.filterWait = toInt(value, 0);
			} else if (key.equals("filterDelay")) {
				s.filterDelay = toInt(value, 0);
			} else if (key.equals("filterRepeat")) {
				s.filterRepeat = toInt(value, 0);
			} else if (key.equals("filterBounce")) {
				s.filterBounce = toInt(value, 0);
			} else if (key.equals("toggleFlags")) {
				s.toggleFlags = toInt(value, 0);
			} else if (key.equals("stickyChanged") || key.equals("stickyModified")) {
				s.stickyChanged = toBool(value);
			} else if (key.equals("filterChanged") || key.equals("filterModified")) {
				s.filterChanged = toBool(value);
			} else if (key.equals("toggleChanged") || key.equals("toggleModified")) {
				s.toggleChanged = toBool(value);
			} else if (key.equals("client") || key.equals("i")) {
				OpenClient c = OpenClient.parse(value);
				if (c != null) {
					s.clients.add(c);
				}
			}
		}
		return s;
	}

	byte[] toBytes() {
		StringBuilder sb = new StringBuilder();
		sb.append("v=").append(VERSION).append('\n');
		sb.append("stickyFlags=").append(stickyFlags).append('\n');
		sb.append("filterFlags=").append(filterFlags).append('\n');
		sb.append("filterWait=").append(filterWait).append('\n');
		sb.append("filterDelay=").append(filterDelay).append('\n');
		sb.append("filterRepeat=").append(filterRepeat).append('\n');
		sb.append("filterBounce=").append(filterBounce).append('\n');
		sb.append("toggleFlags=").append(toggleFlags).append('\n');
		sb.append("stickyModified=").append(stickyChanged).append('\n');
		sb.append("filterModified=").append(filterChanged).append('\n');
		sb.append("toggleModified=").append(toggleChanged).append('\n');
		for (OpenClient c : clients) {
			// clients go under the short key i; pid 4242 started at 1700 and focused gives
			// i=4242:1700:1.
			sb.append("i=").append(c.toLine()).append('\n');
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static int toInt(String value, int fallback) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static boolean toBool(String s) {
		s = s.trim();
		return s.equalsIgnoreCase("true") || s.equals("1");
	}

	static class OpenClient {
		final long pid;
		final long startedAt;
		boolean focused;

		OpenClient(long pid, long startedAt, boolean focused) {
			this.pid = pid;
			this.startedAt = startedAt;
			this.focused = focused;
		}

		/**
		 * guards against pid reuse: a live process whose start time differs from the recorded one
		 * counts as gone. a recorded 0, or a start time the OS doesn't report, skips that check.
		 */
		boolean stillRunning() {
			Optional<ProcessHandle> process = ProcessHandle.of(pid);
			if (process.isEmpty() || !process.get().isAlive()) {
				return false;
			}
			if (startedAt <= 0L) {
				return true;
			}
			Optional<Instant> started = process.get().info().startInstant();
			return started.isEmpty() || started.get().toEpochMilli() == startedAt;
		}

		String toLine() {
			return pid + ":" + startedAt + ":" + (focused ? "1" : "0");
		}

		/**
		 * limit 3 keeps anything after the second colon in the focus part; 1 or true in any case
		 * means focused, anything else not, and a bad number drops the entry.
		 */
		static OpenClient parse(String s) {
			String[] parts = s.split(":", 3);
			if (parts.length != 3) {
				return null;
			}
			try {
				long pid = Long.parseLong(parts[0]);
				long startedAt = Long.parseLong(parts[1]);
				boolean focused = parts[2].equals("1") || Boolean.parseBoolean(parts[2]);
				return new OpenClient(pid, startedAt, focused);
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}
}
