/*
 * Parses "show servers state" output into one record per data line. Blank lines, "#" lines and
 * rows with fewer than 19 whitespace-separated columns are dropped. Fixed column positions supply
 * the backend, server, address, states and port.
 */
package net.ixralia.crp.agent.haproxy;

import java.util.Arrays;
import java.util.List;

/**
 * Parsed line of "show servers state".
 */
public record ServerState(
	String backend,
	String server,
	String address,
	int operationalState,
	int administrativeState,
	int port
) {

	private static final int OP_RUNNING = 2;
	private static final int ADMIN_CMAINT = 4;
	private static final int MIN_COLUMNS = 19;

	public boolean running() {
		return operationalState == OP_RUNNING;
	}

	public boolean ready() {
		// Ready when the admin state is 0 or only bit 4 is set. Example: 4 & ~4 = 0 is ready; 1 or
		// 5 is not.
		return (administrativeState & ~ADMIN_CMAINT) == 0;
	}

	public static List<ServerState> parse(String runtimeDump) {
		return Arrays.stream(runtimeDump.split("\n"))
			.map(String::strip)
			.filter(line -> !line.isEmpty() && !line.startsWith("#"))
			.map(line -> line.split("\\s+"))
			.filter(columns -> columns.length >= MIN_COLUMNS)
			.map(ServerState::fromColumns)
			.toList();
	}

	private static ServerState fromColumns(String[] columns) {
		// Column indices are fixed; a non-numeric state or port column throws
		// NumberFormatException out of parse().
		return new ServerState(
			columns[1],
			columns[3],
			columns[4],
			Integer.parseInt(columns[5]),
			Integer.parseInt(columns[6]),
			Integer.parseInt(columns[18])
		);
	}
}
