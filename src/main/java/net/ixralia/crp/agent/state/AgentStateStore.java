/*
 * Persists the agent's state under one directory: active.json holds the last applied target and
 * its slot, and the mere presence of a file named offline is the offline flag. Writes go through a
 * temporary sibling that is moved into place atomically, so readers see either the old or the new
 * content. Read problems become an empty result, while write failures surface as
 * UncheckedIOException.
 */
package net.ixralia.crp.agent.state;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import net.ixralia.crp.agent.haproxy.Slot;
import net.ixralia.crp.agent.model.ActiveTarget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Atomic persistence of the last applied target and of the offline flag file.
 */
public class AgentStateStore {

	/** What the agent already asked HAProxy to serve. */
	public record AppliedTarget(ActiveTarget target, Slot slot) {
	}

	private static final Logger logger = LoggerFactory.getLogger(AgentStateStore.class);
	private static final String ACTIVE_FILE = "active.json";
	private static final String OFFLINE_MARKER = "offline";

	private final Path directory;

	public AgentStateStore(Path directory) {
		this.directory = directory;
	}

	/**
	 * A missing file means nothing applied yet; bad JSON, missing fields or an unknown slot name
	 * are logged and treated as missing rather than thrown.
	 */
	public Optional<AppliedTarget> applied() {
		Path file = directory.resolve(ACTIVE_FILE);
		if (!Files.isRegularFile(file)) {
			return Optional.empty();
		}
		try {
			JsonObject json = new JsonObject(Files.readString(file, StandardCharsets.UTF_8));
			return Optional.of(new AppliedTarget(ActiveTarget.fromJson(json.getJsonObject("target")),
					Slot.valueOf(json.getString("slot"))));
		} catch (IOException | RuntimeException e) {
			logger.error("Ignoring unreadable {}: {}", file, e.getMessage());
			return Optional.empty();
		}
	}

	/**
	 * Stores the nested target JSON plus the slot's enum name, the shape applied() parses back.
	 */
	public void saveApplied(AppliedTarget applied) {
		JsonObject json = new JsonObject().put("target", applied.target().toJson()).put("slot",
				applied.slot().name());
		write(directory.resolve(ACTIVE_FILE), json.encodePrettily());
	}

	public boolean offline() {
		// Only the marker's existence counts; its content is never read.
		return Files.exists(directory.resolve(OFFLINE_MARKER));
	}

	public void setOffline(boolean offline) {
		Path marker = directory.resolve(OFFLINE_MARKER);
		try {
			if (offline) {
				write(marker, "");
			} else {
				Files.deleteIfExists(marker);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void write(Path target, String content) {
		// For example, active.json is first written as active.json.tmp in the same directory and
		// then renamed over it; on failure the temp file is removed and the error rethrown
		// unchecked.
		Path temp = target.resolveSibling(target.getFileName() + ".tmp");
		try {
			Files.createDirectories(target.getParent());
			Files.writeString(temp, content, StandardCharsets.UTF_8);
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			deleteQuietly(temp);
			throw new UncheckedIOException(e);
		}
	}

	private static void deleteQuietly(Path file) {
		try {
			Files.deleteIfExists(file);
		} catch (IOException ignored) {
		}
	}
}
