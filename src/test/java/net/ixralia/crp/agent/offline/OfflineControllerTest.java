/*
 * Checks the timing of OfflineController's session cut and how it retries the offline flag. Its
 * HAProxy commands go to a lambda that records them or throws while haproxyDown is set. Its
 * delayed actions are stored instead of being run, so each test runs them by hand.
 */
package net.ixralia.crp.agent.offline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ixralia.crp.agent.haproxy.HaproxyCommands;
import net.ixralia.crp.agent.state.AgentStateStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** When the sessions are cut, and how a failed HAProxy command is retried. */
class OfflineControllerTest {

	@TempDir
	Path dir;
	private final List<String> sent = new ArrayList<>();
	private final List<Map.Entry<Duration, Runnable>> scheduled = new ArrayList<>();
	private boolean haproxyDown;

	private OfflineController controller() {
		// Records each command, or fails as a refused connection would.
		HaproxyCommands commands = new HaproxyCommands(command -> {
			if (haproxyDown) {
				throw new UncheckedIOException(new IOException("connection refused"));
			}
			sent.add(command);
			return "";
		}, dir.resolve("flags.map"));
		// Probe grace 30s and tunnel grace 60s; the scheduler only keeps the delay and the action.
		return new OfflineController(commands, new AgentStateStore(dir), Duration.ofSeconds(30), Duration.ofSeconds(60),
				(delay, action) -> scheduled.add(Map.entry(delay, action)));
	}

	@Test
	void sessionsAreCutAfterBothGracesUnlessBackOnline() {
		OfflineController controller = controller();
		controller.goOffline();
		assertEquals(List.of("set map " + dir.resolve("flags.map") + " offline 1"), sent);
		// The cut waits for both graces: 30 + 60 = 90 seconds.
		assertEquals(Duration.ofSeconds(90), scheduled.get(0).getKey());

		scheduled.get(0).getValue().run();
		// The flag plus eight session shutdowns, the last for be_mail/slot_b.
		assertEquals(9, sent.size());
		assertEquals("shutdown sessions server be_mail/slot_b", sent.get(8));

		sent.clear();
		controller.goOffline();
		// Back online before the cut runs, so the stale cut sends nothing.
		controller.goOnline();
		scheduled.get(1).getValue().run();
		assertEquals(List.of("set map " + dir.resolve("flags.map") + " offline 1",
				"set map " + dir.resolve("flags.map") + " offline 0"), sent);
	}

	@Test
	void flagIsPushedAgainOnceHaproxyAnswers() {
		OfflineController controller = controller();
		haproxyDown = true;
		controller.goOffline();
		haproxyDown = false;

		// A failed push is retried five seconds later, and the retry sends the flag once HAProxy
		// answers.
		assertEquals(Duration.ofSeconds(5), scheduled.get(0).getKey());
		scheduled.get(0).getValue().run();
		assertEquals(List.of("set map " + dir.resolve("flags.map") + " offline 1"), sent);
	}
}
