/*
 * turns off the Windows hotkeys for sticky, filter and toggle keys while any game client is
 * focused, and puts the original flags back when none is, with several game processes coordinating
 * through one shared session file. every entry point goes through withFile, which locks the file,
 * parses a SessionState, runs one step and saves or clears it. attach captures the original
 * settings the first time, onFocusChanged updates this process's entry and reapplies, and restore
 * removes the entry and writes the originals back once no live client is left.
 */
package com.obnevio.stickykeysdisable;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Locale;

import org.slf4j.Logger;

final class StickyKeysController {

	private static final int SPI_GETFILTERKEYS = 0x0032;
	private static final int SPI_SETFILTERKEYS = 0x0033;
	private static final int SPI_GETTOGGLEKEYS = 0x0034;
	private static final int SPI_SETTOGGLEKEYS = 0x0035;
	private static final int SPI_GETSTICKYKEYS = 0x003A;
	private static final int SPI_SETSTICKYKEYS = 0x003B;

	/**
	 * only the hotkey and confirm bits are ever cleared, and only while the feature bit itself is
	 * off.
	 */
	private static final int SKF_STICKYKEYSON = 0x00000001;
	private static final int SKF_HOTKEYACTIVE = 0x00000004;
	private static final int SKF_CONFIRMHOTKEY = 0x00000008;

	private static final int FKF_FILTERKEYSON = 0x00000001;
	private static final int FKF_HOTKEYACTIVE = 0x00000004;
	private static final int FKF_CONFIRMHOTKEY = 0x00000008;

	private static final int TKF_TOGGLEKEYSON = 0x00000001;
	private static final int TKF_HOTKEYACTIVE = 0x00000004;
	private static final int TKF_CONFIRMHOTKEY = 0x00000008;

	private final Logger logger;
	private final boolean windows;
	/**
	 * pid plus start time identify this process in the session file, so a reused pid isn't taken
	 * for it; start time is 0 if the OS doesn't report it.
	 */
	private final long pid;
	private final long startedAt;

	private User32 user32;
	private boolean attached;

	static StickyKeysController create(Logger logger) {
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		return new StickyKeysController(logger, name.contains("win"));
	}

	private StickyKeysController(Logger logger, boolean windows) {
		this.logger = logger;
		this.windows = windows;
		ProcessHandle current = ProcessHandle.current();
		this.pid = current.pid();
		this.startedAt = current.info().startInstant().map(Instant::toEpochMilli).orElse(0L);
	}

	/**
	 * must succeed before the other calls do anything; attached stays false when user32 can't load
	 * or doAttach returns false.
	 */
	synchronized boolean attach() {
		if (!windows) {
			logger.info("not windows, sticky keys hook disabled");
			return false;
		}

		try {
			this.user32 = Native.load("user32", User32.class);
		} catch (Throwable t) {
			logger.warn("couldn't load user32, leaving sticky keys alone", t);
			return false;
		}

		this.attached = withFile(this::doAttach);
		return attached;
	}

	synchronized void onFocusChanged(boolean focused) {
		if (!attached) {
			return;
		}
		// dead entries are pruned first so a crashed client that was focused can't keep the
		// hotkeys disabled.
		withFile(file -> {
			file.state.dropDeadClients();
			file.state.upsert(pid, startedAt, focused);
			apply(file.state, false);
			file.save();
			return true;
		});
	}

	synchronized void restore() {
		if (!attached) {
			return;
		}
		// attached only drops after the file step succeeds, so a failed restore from onClientClose
		// can be retried by the shutdown hook.
		if (withFile(this::doRestore)) {
			attached = false;
		}
	}

	private boolean doAttach(OpenFile file) throws IOException {
		SessionState state = file.state;
		state.dropDeadClients();

		// live values are read from the OS only when the file holds none; if another client
		// already saved them they are kept, since the live flags may already be the cleared ones.
		if (!state.loaded && !readCurrent(state)) {
			return false;
		}
		if (!state.loaded) {
			return false;
		}

		// with nothing marked changed and no live clients, work out afresh which features need
		// clearing; stickyFlags with the hotkey bit set and the on bit clear gives stickyChanged
		// true.
		if (!state.stickyChanged && !state.filterChanged && !state.toggleChanged && state.clients.isEmpty()) {
			state.stickyChanged = shouldClearHotkey(state.stickyFlags, SKF_STICKYKEYSON, SKF_HOTKEYACTIVE,
					SKF_CONFIRMHOTKEY);
			state.filterChanged = shouldClearHotkey(state.filterFlags, FKF_FILTERKEYSON, FKF_HOTKEYACTIVE,
					FKF_CONFIRMHOTKEY);
			state.toggleChanged = shouldClearHotkey(state.toggleFlags, TKF_TOGGLEKEYSON, TKF_HOTKEYACTIVE,
					TKF_CONFIRMHOTKEY);

			// nothing to change: the file is emptied and attach returns false, so this process
			// never restores anything.
			if (!state.stickyChanged && !state.filterChanged && !state.toggleChanged) {
				logger.info("sticky/filter/toggle hotkeys already off");
				file.clear();
				return false;
			}
		}

		state.upsert(pid, startedAt, true);
		apply(state, false);
		file.save();
		logger.info("disabled sticky keys hotkey for this session");
		return true;
	}

	private boolean doRestore(OpenFile file) throws IOException {
		SessionState state = file.state;
		state.dropDeadClients();
		state.remove(pid, startedAt);

		// the restored message is logged only for the last client; otherwise apply still runs,
		// keeping hotkeys off if another client is focused and restoring them if not.
		boolean done = apply(state, state.clients.isEmpty());
		if (state.clients.isEmpty() && done) {
			file.clear();
			return true;
		}

		file.save();
		// with clients still listed this is true even if the settings call failed, since a later
		// client restores; only a failing last client keeps the file and attached.
		return done || !state.clients.isEmpty();
	}

	/**
	 * one focused client anywhere is enough to keep the hotkeys disabled.
	 */
	private boolean apply(SessionState state, boolean logIfRestored) {
		if (state.someoneFocused()) {
			return disableHotkeys(state);
		}
		return restoreHotkeys(state, logIfRestored);
	}

	/**
	 * each read counts on its own; loaded becomes true if at least one succeeded, and a failed one
	 * leaves its fields at 0.
	 */
	private boolean readCurrent(SessionState state) {
		boolean ok = false;

		StickyKeys sticky = new StickyKeys();
		if (spiGet(SPI_GETSTICKYKEYS, sticky)) {
			state.stickyFlags = sticky.dwFlags;
			ok = true;
		} else {
			logger.warn("SPI_GETSTICKYKEYS failed");
		}

		FilterKeys filter = new FilterKeys();
		if (spiGet(SPI_GETFILTERKEYS, filter)) {
			state.filterFlags = filter.dwFlags;
			state.filterWait = filter.iWaitMSec;
			state.filterDelay = filter.iDelayMSec;
			state.filterRepeat = filter.iRepeatMSec;
			state.filterBounce = filter.iBounceMSec;
			ok = true;
		} else {
			logger.warn("SPI_GETFILTERKEYS failed");
		}

		ToggleKeys toggle = new ToggleKeys();
		if (spiGet(SPI_GETTOGGLEKEYS, toggle)) {
			state.toggleFlags = toggle.dwFlags;
			ok = true;
		} else {
			logger.warn("SPI_GETTOGGLEKEYS failed");
		}

		state.loaded = ok;
		return ok;
	}

	private boolean disableHotkeys(SessionState state) {
		boolean ok = true;

		// only features marked changed are written, and ok &= lets one failure still try the
		// others.
		if (state.stickyChanged) {
			StickyKeys sticky = new StickyKeys();
			sticky.dwFlags = clearHotkey(state.stickyFlags, SKF_STICKYKEYSON, SKF_HOTKEYACTIVE, SKF_CONFIRMHOTKEY);
			ok &= spiSet(SPI_SETSTICKYKEYS, sticky);
		}
		if (state.filterChanged) {
			// the saved timing values go along so only the flag bits change.
			FilterKeys filter = copyFilter(state);
			filter.dwFlags = clearHotkey(state.filterFlags, FKF_FILTERKEYSON, FKF_HOTKEYACTIVE, FKF_CONFIRMHOTKEY);
			ok &= spiSet(SPI_SETFILTERKEYS, filter);
		}
		if (state.toggleChanged) {
			ToggleKeys toggle = new ToggleKeys();
			toggle.dwFlags = clearHotkey(state.toggleFlags, TKF_TOGGLEKEYSON, TKF_HOTKEYACTIVE, TKF_CONFIRMHOTKEY);
			ok &= spiSet(SPI_SETTOGGLEKEYS, toggle);
		}

		if (!ok) {
			logger.warn("couldn't disable accessibility hotkeys");
		}
		return ok;
	}

	private boolean restoreHotkeys(SessionState state, boolean log) {
		boolean ok = true;

		if (state.stickyChanged) {
			StickyKeys sticky = new StickyKeys();
			sticky.dwFlags = state.stickyFlags;
			ok &= spiSet(SPI_SETSTICKYKEYS, sticky);
		}
		if (state.filterChanged) {
			ok &= spiSet(SPI_SETFILTERKEYS, copyFilter(state));
		}
		if (state.toggleChanged) {
			ToggleKeys toggle = new ToggleKeys();
			toggle.dwFlags = state.toggleFlags;
			ok &= spiSet(SPI_SETTOGGLEKEYS, toggle);
		}

		if (!ok) {
			logger.warn("couldn't restore sticky keys settings");
		} else if (log) {
			logger.info("restored original sticky keys settings");
		}
		return ok;
	}

	private static FilterKeys copyFilter(SessionState state) {
		FilterKeys filter = new FilterKeys();
		filter.dwFlags = state.filterFlags;
		filter.iWaitMSec = state.filterWait;
		filter.iDelayMSec = state.filterDelay;
		filter.iRepeatMSec = state.filterRepeat;
		filter.iBounceMSec = state.filterBounce;
		return filter;
	}

	/**
	 * true only when the feature is off and its hotkey or confirm bit is set; with on=1, active=4,
	 * confirm=8, flags 12 gives true and flags 13 false.
	 */
	static boolean shouldClearHotkey(int flags, int on, int active, int confirm) {
		if ((flags & on) != 0) {
			return false;
		}
		return (flags & (active | confirm)) != 0;
	}

	/**
	 * an enabled feature is returned untouched; otherwise both bits are cleared, so 14 becomes 2.
	 */
	static int clearHotkey(int flags, int on, int active, int confirm) {
		if ((flags & on) != 0) {
			return flags;
		}
		return flags & ~active & ~confirm;
	}

	/**
	 * JNA failures are logged and turned into false, so they feed the same ok checks as a failed
	 * API call.
	 */
	private boolean spiGet(int action, Structure s) {
		try {
			return user32.SystemParametersInfoW(action, s.size(), s, 0);
		} catch (Throwable t) {
			logger.warn("SystemParametersInfo get failed", t);
			return false;
		}
	}

	private boolean spiSet(int action, Structure s) {
		try {
			return user32.SystemParametersInfoW(action, s.size(), s, 0);
		} catch (Throwable t) {
			logger.warn("SystemParametersInfo set failed", t);
			return false;
		}
	}

	/**
	 * the file is created if missing, then locked exclusively for the whole read-modify-write so
	 * two game processes can't interleave; any exception, including a bad version line, is logged
	 * and returns false.
	 */
	private boolean withFile(FileWork work) {
		Path path = sessionPath();
		try {
			Files.createDirectories(path.getParent());
			try {
				Files.createFile(path);
			} catch (FileAlreadyExistsException e) {
				// fine
			}

			try (
					RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw");
					FileLock lock = raf.getChannel().lock()) {
				byte[] bytes = new byte[(int) raf.length()];
				if (bytes.length > 0) {
					raf.readFully(bytes);
				}
				return work.run(new OpenFile(raf, SessionState.fromBytes(bytes)));
			}
		} catch (Exception e) {
			logger.warn("couldn't update session file", e);
			return false;
		}
	}

	private interface FileWork {
		boolean run(OpenFile file) throws Exception;
	}

	private static class OpenFile {
		final RandomAccessFile raf;
		final SessionState state;

		OpenFile(RandomAccessFile raf, SessionState state) {
			this.raf = raf;
			this.state = state;
		}

		/**
		 * writes from the start and truncates to the new length so no bytes of a longer old state
		 * remain, then forces to disk before the lock is released.
		 */
		void save() throws IOException {
			byte[] bytes = state.toBytes();
			raf.seek(0L);
			raf.write(bytes);
			raf.setLength(bytes.length);
			raf.getChannel().force(true);
		}

		/**
		 * an empty file parses as an unloaded state, so the next attach reads live values again.
		 */
		void clear() throws IOException {
			raf.setLength(0L);
			raf.getChannel().force(true);
		}
	}

	/**
	 * under APPDATA when set, else the home directory; every process of the same user shares this
	 * one file.
	 */
	private static Path sessionPath() {
		String appData = System.getenv("APPDATA");
		if (appData != null && !appData.isBlank()) {
			return Path.of(appData, AntiStickyK.MOD_ID, "session.state");
		}
		return Path.of(System.getProperty("user.home"), AntiStickyK.MOD_ID, "session.state");
	}

	interface User32 extends StdCallLibrary {
		boolean SystemParametersInfoW(int action, int param, Structure value, int winIni);
	}

	@Structure.FieldOrder({ "cbSize", "dwFlags" })
	public static class StickyKeys extends Structure {
		// cbSize is filled with the structure's own byte size, as the Win32 call expects.
		public int cbSize = size();
		public int dwFlags;
	}

	@Structure.FieldOrder({ "cbSize", "dwFlags" })
	public static class ToggleKeys extends Structure {
		public int cbSize = size();
		public int dwFlags;
	}

	@Structure.FieldOrder({ "cbSize", "dwFlags", "iWaitMSec", "iDelayMSec", "iRepeatMSec", "iBounceMSec" })
	public static class FilterKeys extends Structure {
		public int cbSize = size();
		public int dwFlags;
		public int iWaitMSec;
		public int iDelayMSec;
		public int iRepeatMSec;
		public int iBounceMSec;
	}
}
