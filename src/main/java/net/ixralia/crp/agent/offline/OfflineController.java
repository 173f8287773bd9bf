package net.ixralia.crp.agent.offline;

import java.time.Duration;
import java.util.function.BiConsumer;

import net.ixralia.crp.agent.haproxy.Backend;
import net.ixralia.crp.agent.haproxy.HaproxyCommands;
import net.ixralia.crp.agent.haproxy.Slot;
import net.ixralia.crp.agent.state.AgentStateStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks HAProxy offline (health probe) then shuts down the remaining sessions
 * once a grace period has elapsed; going online withdraws the flag.
 */
public class OfflineController {

	private static final Logger logger = LoggerFactory.getLogger(OfflineController.class);

	/** Delay before retrying after an HAProxy error. */
	private static final Duration RETRY_DELAY = Duration.ofSeconds(5);

	private final HaproxyCommands haproxy;
	private final AgentStateStore stateStore;
	private final Duration probeGrace;
	private final Duration tunnelGrace;
	private final BiConsumer<Duration, Runnable> scheduler;

	public OfflineController(HaproxyCommands haproxy, AgentStateStore stateStore, Duration probeGrace,
			Duration tunnelGrace, BiConsumer<Duration, Runnable> scheduler) {
		this.haproxy = haproxy;
		this.stateStore = stateStore;
		this.probeGrace = probeGrace;
		this.tunnelGrace = tunnelGrace;
		this.scheduler = scheduler;
	}

	public boolean offline() {
		return stateStore.offline();
	}

	public Duration totalGrace() {
		return probeGrace.plus(tunnelGrace);
	}

	/**
	 * Make the health probe fail immediately, cut the sessions once the probe and
	 * tunnel graces have elapsed.
	 */
	public void goOffline() {
		logger.info("Going offline: health probe fails now, sessions cut after {} (probe {} + tunnels {})",
				totalGrace(), probeGrace, tunnelGrace);
		stateStore.setOffline(true);
		pushFlag();
		scheduler.accept(totalGrace(), this::cutSessionsIfStillOffline);
	}

	/** Withdraw the offline flag from HAProxy. */
	public void goOnline() {
		logger.info("Going online");
		stateStore.setOffline(false);
		pushFlag();
	}

	/** Pushes the offline flag again when the persisted state is offline. */
	public void replay() {
		if (offline()) {
			pushFlag();
		}
	}

	private void pushFlag() {
		boolean wantOffline = offline();
		try {
			haproxy.setOffline(wantOffline);
		} catch (RuntimeException e) {
			logger.warn("Unable to tell HAProxy we are {}, retrying in {}s: {}", wantOffline ? "offline" : "online",
					RETRY_DELAY.toSeconds(), e.getMessage());
			scheduler.accept(RETRY_DELAY, this::pushFlag);
		}
	}

	private void cutSessionsIfStillOffline() {
		if (!offline()) {
			logger.info("Back online before the grace elapsed, sessions kept");
			return;
		}
		logger.info("Offline grace elapsed, shutting down remaining sessions");
		try {
			for (Backend backend : Backend.ALL) {
				for (Slot slot : Slot.values()) {
					haproxy.shutdownSessions(backend, slot);
				}
			}
		} catch (RuntimeException e) {
			logger.warn("Unable to cut the sessions, retrying in {}s: {}", RETRY_DELAY.toSeconds(), e.getMessage());
			scheduler.accept(RETRY_DELAY, this::cutSessionsIfStillOffline);
		}
	}
}
