/*
 * Runs the bash script stubs/client as a separate process for each game client, with USER32_STATE
 * and APPDATA pointed into a temporary directory, and drives it by writing focus, blur and close
 * lines to its standard input. Each test seeds user32.state, then checks it and
 * sticky_keys_disable/session.state, where open clients appear as i=<pid>: entries. Checks made
 * while a client runs go through until, since clients rewrite the files on their own schedule.
 */
package com.obnevio.stickykeysdisable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** the jobs as a player meets them: stand-in clients started through stubs/client. */
final class ClientJobsTest {

	private static final String ORIGINAL = "510 126 1000 500 300 0 62";
	/**
	 * CLEARED is ORIGINAL with 12 (the 4 and 8 bits) taken off the first, second and last values,
	 * e.g. 510 → 498 and 62 → 50; in each of those values both bits were set and the 1 bit was
	 * not.
	 */
	private static final String CLEARED = "498 114 1000 500 300 0 50";

	@TempDir
	Path dir;

	@Test
	void fabricClientClearsWhileFocusedAndRestoresOnBlurAndClose() throws Exception {
		Files.writeString(state(), ORIGINAL);
		Process client = start("fabric");
		awaitState(CLEARED);
		send(client, "blur");
		awaitState(ORIGINAL);
		send(client, "focus");
		awaitState(CLEARED);
		close(client);
		assertEquals(ORIGINAL, read(state()));
		// read gives "" for a missing file too, so this passes whether the session file was
		// emptied or removed.
		assertEquals("", read(session()));
	}

	@Test
	void forgeAndNeoforgeStartOnClientsOnly() throws Exception {
		Files.writeString(state(), ORIGINAL);
		close(start("neoforge", "server"));
		assertFalse(Files.exists(session()));
		Process client = start("forge");
		awaitState(CLEARED);
		close(client);
		assertEquals(ORIGINAL, read(state()));
	}

	@Test
	void lastClientRestoresAndKilledClientsAreDropped() throws Exception {
		Files.writeString(state(), ORIGINAL);
		Process first = start("fabric");
		awaitState(CLEARED);
		Process second = start("fabric");
		// Two i= markers split the text into three pieces, so this waits until both clients are
		// listed.
		until(() -> read(session()).split("i=").length == 3);
		close(first);
		assertEquals(CLEARED, read(state()));
		// A killed process gets no close command, so nothing restores the state here; the checks
		// below expect the next client to restore it when it closes as the last one.
		second.destroyForcibly().waitFor();
		assertEquals(CLEARED, read(state()));
		Process third = start("fabric");
		until(() -> read(session()).contains("i=" + third.pid() + ":"));
		close(third);
		assertEquals(ORIGINAL, read(state()));
		assertEquals("", read(session()));
	}

	@Test
	void hotkeysAlreadyOffOrNotWindowsChangeNothing() throws Exception {
		// Seeding CLEARED means the hotkey bits are already off, so the client must neither
		// rewrite the state nor leave a session entry.
		Files.writeString(state(), CLEARED);
		close(start("fabric"));
		assertEquals(CLEARED, read(state()));
		assertEquals("", read(session()));
		// this jvm keeps its own os.name
		assertFalse(StickyKeysController.create(LoggerFactory.getLogger("test")).attach());
	}

	private Path state() {
		return dir.resolve("user32.state");
	}

	private Path session() {
		return dir.resolve("sticky_keys_disable/session.state");
	}

	private Process start(String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of("bash", "stubs/client"));
		command.addAll(List.of(args));
		// Standard output is discarded so an unread pipe cannot fill and stall the client; errors
		// still show in the test's own output.
		ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(Redirect.DISCARD)
				.redirectError(Redirect.INHERIT);
		builder.environment().put("USER32_STATE", state().toString());
		builder.environment().put("APPDATA", dir.toString());
		return builder.start();
	}

	private static void send(Process client, String command) throws IOException {
		client.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
		client.getOutputStream().flush();
	}

	private static void close(Process client) throws Exception {
		send(client, "close");
		assertTrue(client.waitFor(30, TimeUnit.SECONDS));
	}

	private void awaitState(String expected) throws InterruptedException {
		until(() -> read(state()).equals(expected));
	}

	private static void until(BooleanSupplier condition) throws InterruptedException {
		// It tries at most 300 times, 50 ms apart (about 15 seconds), and then the final assertion
		// fails the test if the condition still does not hold.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50L);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static String read(Path file) {
		try {
			// trim drops a trailing newline, and a missing or unreadable file reads as "", so
			// polling can start before the client has written anything.
			return Files.readString(file).trim();
		} catch (IOException e) {
			return "";
		}
	}
}
