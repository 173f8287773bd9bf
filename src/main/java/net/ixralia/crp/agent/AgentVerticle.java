package net.ixralia.crp.agent;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.ThreadingModel;
import io.vertx.core.Verticle;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import net.ixralia.crp.agent.admin.AdminHttpVerticle;
import net.ixralia.crp.agent.config.AgentSettings;
import net.ixralia.crp.agent.haproxy.HaproxyCommands;
import net.ixralia.crp.agent.haproxy.HaproxyConfigRenderer;
import net.ixralia.crp.agent.haproxy.UnixSocketHaproxyRuntime;
import net.ixralia.crp.agent.model.ActiveTarget;
import net.ixralia.crp.agent.offline.OfflineController;
import net.ixralia.crp.agent.state.AgentStateStore;
import net.ixralia.crp.agent.switching.TargetApplier;
import net.ixralia.crp.agent.zk.ActiveNodeWatcher;
import net.ixralia.lib.vertx.IUniqueVerticleFactory;
import net.ixralia.lib.vertx.IVerticleFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns what ZooKeeper says into what HAProxy runs.
 *
 * <p>
 * It renders the HAProxy configuration from the node settings, seeds the
 * offline flag map, waits for the HAProxy runtime socket, then replays the
 * switching and the offline state, deploys the admin endpoint and only then
 * starts watching the active node in ZooKeeper.
 */
public class AgentVerticle extends AbstractVerticle {

	private static final Logger logger = LoggerFactory.getLogger(AgentVerticle.class);
	private static final List<String> RELOAD_COMMAND = List.of("systemctl", "reload", "bm-haproxy");

	private static final DeploymentOptions VIRTUAL_THREAD = new DeploymentOptions()
			.setThreadingModel(ThreadingModel.VIRTUAL_THREAD);

	/** How long to wait for the HAProxy runtime socket at startup. */
	private static final Duration RUNTIME_WAIT = Duration.ofMinutes(1);
	private static final Duration RUNTIME_POLL = Duration.ofSeconds(1);

	/** How long to wait before retrying a failed switch. */
	private static final Duration SWITCH_RETRY_DELAY = Duration.ofSeconds(5);

	/** How often HAProxy is probed for a restart that needs a replay. */
	private static final Duration HEALTH_PROBE = Duration.ofSeconds(10);

	private ActiveNodeWatcher watcher;

	/** The target HAProxy must end on, retried until it sticks. */
	private ActiveTarget desiredTarget;
	/**
	 * At most one retry timer is pending; further failures while it waits add no timer.
	 */
	private boolean switchRetryScheduled;

	/** HAProxy uptime at the previous health probe, to spot a restart. */
	private long haproxyUptime;

	/**
	 * Startup order matters: persisted state is replayed and the admin endpoint deployed before
	 * the ZooKeeper watcher starts, so the first switch lands on a known state.
	 */
	@Override
	public void start() throws IOException, InterruptedException {
		AgentSettings settings = AgentSettings.load();
		logger.info("Agent settings: {}", settings);
		List<String> missing = settings.missing();
		// Start fails rather than drive HAProxy with incomplete settings.
		if (!missing.isEmpty()) {
			throw new IllegalStateException("Refusing to drive HAProxy, missing: " + missing);
		}
		Files.createDirectories(settings.stateDir());
		Files.createDirectories(settings.chrootDir());
		// Seeded only when absent, so an offline flag that was already written survives a restart.
		if (!Files.exists(settings.flagsMap())) {
			Files.writeString(settings.flagsMap(), "offline 0\n");
		}

		HaproxyCommands commands = new HaproxyCommands(new UnixSocketHaproxyRuntime(settings.haproxySocket()),
				settings.flagsMap());

		HaproxyConfigRenderer renderer = new HaproxyConfigRenderer(settings);
		// The bundled files are extracted on every start; HAProxy is only reloaded
		// when the rendered configuration changed.
		renderer.extractBundledFiles();
		// Server state is saved before the reload, so the current state is on disk when HAProxy
		// reloads.
		if (renderer.writeIfChanged()) {
			saveServersState(commands, settings);
			reloadHaproxy();
		}

		AgentStateStore store = new AgentStateStore(settings.stateDir());
		TargetApplier applier = new TargetApplier(commands, store, settings.switchHealthWait());
		OfflineController controller = new OfflineController(commands, store, settings.offlineProbeGrace(),
				settings.offlineTunnelGrace(), this::schedule);

		// Replay the persisted state before the ZooKeeper watcher can trigger a switch.
		awaitRuntime(commands, settings);
		applier.replay();
		controller.replay();
		saveServersState(commands, settings);

		// Awaited, so an admin endpoint that cannot listen fails the start.
		Future.await(vertx.deployVerticle(new AdminHttpVerticle(settings.adminPort(), controller, applier, commands),
				VIRTUAL_THREAD));

		// HAProxy has just answered in awaitRuntime; 0 only means any later uptime counts as no
		// restart.
		haproxyUptime = commands.uptimeSeconds().orElse(0L);
		vertx.setPeriodic(HEALTH_PROBE.toMillis(), tick -> probe(applier, controller, commands, settings));

		// ZooKeeper callbacks arrive out of the Vert.x context; pin them back onto it.
		var ctx = vertx.getOrCreateContext();
		watcher = new ActiveNodeWatcher(settings.zkServers(), settings.forestId(),
				target -> ctx.runOnContext(v -> switchTo(applier, commands, settings, target)));
		watcher.start();
	}

	private void probe(TargetApplier applier, OfflineController controller, HaproxyCommands commands,
			AgentSettings settings) {
		// Runs on every probe, even when HAProxy is unreachable.
		applier.persistIfNeeded();
		Optional<Long> uptime = commands.uptimeSeconds();
		if (uptime.isEmpty()) {
			// HAProxy dropped off the runtime socket ; replay below as soon as it is back.
			haproxyUptime = Long.MAX_VALUE;
			return;
		}
		// Uptime only grows while the process lives; a smaller value means a restart. Example: 120
		// before, 7 now, so it restarted 7s ago.
		if (uptime.get() >= haproxyUptime) {
			haproxyUptime = uptime.get();
			return;
		}
		logger.warn("HAProxy restarted {}s ago, replaying the applied state", uptime.get());
		// Updated before the replay, so a failed replay is not retried until the next restart.
		haproxyUptime = uptime.get();
		try {
			applier.replay();
			controller.replay();
			saveServersState(commands, settings);
		} catch (RuntimeException e) {
			logger.error("Replay after the HAProxy restart failed", e);
		}
	}

	private static void awaitRuntime(HaproxyCommands commands, AgentSettings settings) throws InterruptedException {
		Instant deadline = Instant.now().plus(RUNTIME_WAIT);
		while (!commands.reachable()) {
			if (Instant.now().isAfter(deadline)) {
				throw new IllegalStateException(
						"HAProxy did not answer on " + settings.haproxySocket() + " within " + RUNTIME_WAIT);
			}
			logger.warn("Waiting for HAProxy to answer on {}", settings.haproxySocket());
			Thread.sleep(RUNTIME_POLL.toMillis());
		}
	}

	private void switchTo(TargetApplier applier, HaproxyCommands commands, AgentSettings settings,
			ActiveTarget target) {
		// Recorded before applying, so a pending retry uses the newest target rather than the one
		// that failed.
		desiredTarget = target;
		try {
			applier.apply(desiredTarget);
			saveServersState(commands, settings);
		} catch (RuntimeException e) {
			logger.error("Switch to {} failed, retrying in {}s", desiredTarget, SWITCH_RETRY_DELAY.toSeconds(), e);
			scheduleSwitchRetry(applier, commands, settings);
		}
	}

	private void scheduleSwitchRetry(TargetApplier applier, HaproxyCommands commands, AgentSettings settings) {
		if (switchRetryScheduled) {
			return;
		}
		switchRetryScheduled = true;
		// The retry reads desiredTarget when it fires, so the latest target wins.
		vertx.setTimer(SWITCH_RETRY_DELAY.toMillis(), id -> {
			switchRetryScheduled = false;
			switchTo(applier, commands, settings, desiredTarget);
		});
	}

	/**
	 * Failures are logged so they do not escape the timer callback.
	 */
	private void schedule(Duration delay, Runnable action) {
		vertx.setTimer(delay.toMillis(), id -> {
			try {
				action.run();
			} catch (RuntimeException e) {
				logger.error("Scheduled action failed", e);
			}
		});
	}

	/**
	 * A failed save is logged only; callers never fail because of it.
	 */
	private static void saveServersState(HaproxyCommands commands, AgentSettings settings) {
		try {
			commands.saveServersState(settings.serverStateFile());
		} catch (RuntimeException e) {
			logger.warn("Unable to save the HAProxy server state to {}: {}", settings.serverStateFile(), e.getMessage());
		}
	}

	private static void reloadHaproxy() throws IOException, InterruptedException {
		logger.info("HAProxy configuration changed, running {}", RELOAD_COMMAND);
		// A non-zero exit is logged but does not fail startup.
		int code = new ProcessBuilder(RELOAD_COMMAND).inheritIO().start().waitFor();
		if (code != 0) {
			logger.error("{} exited with {}", RELOAD_COMMAND, code);
		}
	}

	@Override
	public void stop() {
		// Null when start failed before the watcher was created.
		if (watcher != null) {
			watcher.close();
		}
	}

	/**
	 * Worker on a virtual thread, which lets start() block and sleep.
	 */
	public static class Factory implements IUniqueVerticleFactory, IVerticleFactory {

		@Override
		public boolean isWorker() {
			return true;
		}

		@Override
		public boolean runOnVirtualThread() {
			return true;
		}

		@Override
		public Verticle newInstance() {
			return new AgentVerticle();
		}

	}

}
