package net.ixralia.crp.agent.haproxy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/** High-level haproxy runtime API commands. */
public class HaproxyCommands {

	public static final String OFFLINE_KEY = "offline";

	private static final String UPTIME_FIELD = "Uptime_sec:";

	private final HaproxyRuntime runtime;
	private final Path flagsMap;

	public HaproxyCommands(HaproxyRuntime runtime, Path flagsMap) {
		this.runtime = runtime;
		this.flagsMap = flagsMap;
	}

	/** True when the runtime socket answers. */
	public boolean reachable() {
		// Any socket failure, unparsable value or missing Uptime_sec line counts as unreachable.
		return uptimeSeconds().isPresent();
	}

	/** Seconds since haproxy started (Uptime_sec of "show info"); empty when unreachable. */
	public Optional<Long> uptimeSeconds() {
		try {
			return runtime.send("show info")
					.lines()
					.filter(line -> line.startsWith(UPTIME_FIELD))
					.map(line -> Long.valueOf(line.substring(UPTIME_FIELD.length()).strip()))
					.findFirst();
		} catch (UncheckedIOException | NumberFormatException e) {
			return Optional.empty();
		}
	}

	public void setAddress(Backend backend, Slot slot, String address) {
		runtime.send("set server " + server(backend, slot) + " addr " + address);
	}

	public void setReady(Backend backend, Slot slot) {
		runtime.send("set server " + server(backend, slot) + " state ready");
	}

	public void setMaintenance(Backend backend, Slot slot) {
		runtime.send("set server " + server(backend, slot) + " state maint");
	}

	public void shutdownSessions(Backend backend, Slot slot) {
		runtime.send("shutdown sessions server " + server(backend, slot));
	}

	/** Toggles the global offline flag in the flags map, adding the entry when missing. */
	public void setOffline(boolean offline) {
		// The map is addressed by its file path, for example "<stateDir>/flags.map offline 1".
		String entry = flagsMap + " " + OFFLINE_KEY + " " + (offline ? 1 : 0);
		// An answer containing "not found" means the key does not exist yet; other error answers
		// are not detected.
		if (runtime.send("set map " + entry).contains("not found")) {
			runtime.send("add map " + entry);
		}
	}

	/**
	 * Persists "show servers state" into the server-state-file, atomically
	 * (tmp + rename). The slots' srv_agent_* columns are cleared first (see
	 * {@link #withoutPhantomAgentCheck}).
	 */
	public void saveServersState(Path serverStateFile) {
		String state = withoutPhantomAgentCheck(runtime.send("show servers state"));
		// The temp file sits in the same directory, so the move stays on one filesystem and can be
		// atomic.
		Path tmp = serverStateFile.resolveSibling(serverStateFile.getFileName() + ".tmp");
		try {
			Files.writeString(tmp, state, StandardCharsets.UTF_8);
			// Readers see either the old or the new file, never a partial one; a failed move
			// deletes the temp file and rethrows.
			Files.move(tmp, serverStateFile, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			try {
				Files.deleteIfExists(tmp);
			} catch (IOException ignored) {
				// best effort cleanup
			}
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Sets srv_agent_port to 0 on every server line whose srv_agent_addr is "-",
	 * so that no agent check is restored from the state file.
	 */
	public static String withoutPhantomAgentCheck(String serversState) {
		List<String> lines = serversState.lines().toList();
		int headerIndex = indexOfHeader(lines);
		// Text without a "#" header line is returned unchanged.
		if (headerIndex < 0) {
			return serversState;
		}

		List<String> columnNames = List.of(lines.get(headerIndex).split("\\s+"));

		// the header starts with "#", which shifts its column names by one
		int addr = columnNames.indexOf("srv_agent_addr") - 1;
		int port = columnNames.indexOf("srv_agent_port") - 1;

		// If either column is missing from the header, the dump is returned unchanged.
		if (addr < 0 || port < 0) {
			return serversState;
		}

		// The output always ends with a newline and uses "\n" as the line separator.
		return lines
				.stream()
				.map(line -> clearAgentPort(line, addr, port))
				.collect(Collectors.joining("\n", "", "\n"));
	}

	private static int indexOfHeader(List<String> lines) {
		for (int i = 0; i < lines.size(); i++) {
			// The first line starting with "#" is taken as the column header.
			if (lines.get(i).startsWith("#")) {
				return i;
			}
		}
		return -1;
	}

	private static String clearAgentPort(String line, int addrIndex, int portIndex) {
		if (line.startsWith("#")) {
			return line;
		}

		// Data lines are split on single spaces (the header on any whitespace), so the rejoined
		// line keeps its original spacing.
		String[] columns = line.split(" ");

		// A port that is already "0" leaves the line as it is.
		if (columns.length > portIndex && "-".equals(columns[addrIndex]) && !"0".equals(columns[portIndex])) {
			columns[portIndex] = "0";
			return String.join(" ", columns);
		}
		return line;
	}

	public List<ServerState> serversState(Backend backend) {
		return ServerState.parse(runtime.send("show servers state " + backend.haproxyName()));
	}

	public Optional<ServerState> serverState(Backend backend, Slot slot) {
		return serversState(backend).stream()
				.filter(state -> state.server().equals(slot.serverName()))
				.findFirst();
	}

	private static String server(Backend backend, Slot slot) {
		return backend.haproxyName() + "/" + slot.serverName();
	}
}
