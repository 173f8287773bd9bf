/*
 * Checks the two rules for HAProxy's "show servers state" answer. One clears an agent port on any
 * server that has no agent address. The other turns each data line into a ServerState and skips
 * lines too short to hold every field.
 */
package net.ixralia.crp.agent.haproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules applied to what "show servers state" answers. */
class HaproxyCommandsTest {

	@Test
	void phantomAgentPortIsClearedOnlyWhereNoAgentAddressIsSet() {
		// A version line, then the column names that locate srv_agent_addr and srv_agent_port.
		String header = "1\n# be_id be_name srv_agent_addr srv_agent_port\n";

		// Only the first line changes: its address is "-" and its port is not yet 0.
		assertEquals(header + "3 be_bm - 0\n3 be_bm agent.local 5555\n3 be_bm - 0\n",
				HaproxyCommands.withoutPhantomAgentCheck(header + "3 be_bm - 5555\n3 be_bm agent.local 5555\n3 be_bm - 0"));
		// Without the column line the columns are unknown, so the text is returned as it is.
		assertEquals("3 be_bm - 5555", HaproxyCommands.withoutPhantomAgentCheck("3 be_bm - 5555"));
		// No srv_agent_port column means nothing is changed.
		assertEquals("# be_id srv_agent_addr\n3 -\n", HaproxyCommands.withoutPhantomAgentCheck("# be_id srv_agent_addr\n3 -\n"));
	}

	@Test
	void serverStateParsesDataLinesAndReadsReadyAndRunning() {
		// The third line is too short and is skipped.
		List<ServerState> states = ServerState.parse("1\n# be_id be_name ...\n"
				+ "7 be_bm 1 slot_a 127.0.0.2 2 4 1 1 0 1 0 0 8 0 0 0 - 443 - 1 0 - - 0\n"
				+ "7 be_bm 2 slot_b 0.0.0.0 0 5 1 1 11 1 0 0 8 0 0 0 - 443 - 1 0 - - 0\n7 be_bm 3 short\n");

		assertEquals(List.of(new ServerState("be_bm", "slot_a", "127.0.0.2", 2, 4, 443),
				new ServerState("be_bm", "slot_b", "0.0.0.0", 0, 5, 443)), states);
		// Op state 2 with admin state 4 reads as running and ready; 0 and 5 read as neither.
		assertTrue(states.get(0).running() && states.get(0).ready());
		assertFalse(states.get(1).running() || states.get(1).ready());
	}
}
