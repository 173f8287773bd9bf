/*
 * Switches HAProxy traffic between two server slots: apply() points the standby slot at the new
 * target's hosts, marks it ready, polls its HTTPS server until it is healthy or the wait elapses,
 * then puts the previous slot in maintenance and cuts its sessions. The applied target lives in
 * memory, is seeded from the state store at construction and is saved after each switch. A failed
 * save is flagged and retried through persistIfNeeded(). replay() restores HAProxy from that state
 * without flipping slots.
 */
package net.ixralia.crp.agent.switching;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Consumer;

import net.ixralia.crp.agent.haproxy.Backend;
import net.ixralia.crp.agent.haproxy.HaproxyCommands;
import net.ixralia.crp.agent.haproxy.Slot;
import net.ixralia.crp.agent.model.ActiveTarget;
import net.ixralia.crp.agent.state.AgentStateStore;
import net.ixralia.crp.agent.state.AgentStateStore.AppliedTarget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies a target on the standby slot, waits for its health, flips the traffic
 * then cuts the previous slot's sessions. Applying the already applied target
 * is a no-op.
 */
public class TargetApplier {

	private static final Logger logger = LoggerFactory.getLogger(TargetApplier.class);

	/** Polling period while waiting for the standby to come up. */
	private static final Duration POLL_INTERVAL = Duration.ofMillis(250);

	private final HaproxyCommands haproxy;
	private final AgentStateStore stateStore;
	private final Duration healthWait;
	private final Consumer<Duration> sleeper;
	/**
	 * Empty until the first apply when nothing was persisted.
	 */
	private volatile Optional<AppliedTarget> applied;
	/**
	 * Goes false only after a failed save.
	 */
	private volatile boolean persisted = true;

	public TargetApplier(HaproxyCommands haproxy, AgentStateStore stateStore, Duration healthWait) {
		this(haproxy, stateStore, healthWait, TargetApplier::sleep);
	}

	public TargetApplier(HaproxyCommands haproxy, AgentStateStore stateStore, Duration healthWait,
			Consumer<Duration> sleeper) {
		this.haproxy = haproxy;
		this.stateStore = stateStore;
		this.healthWait = healthWait;
		this.sleeper = sleeper;
		this.applied = stateStore.applied();
	}

	public Optional<AppliedTarget> applied() {
		return applied;
	}

	/**
	 * Reapplies the persisted target and marks its slot ready on every backend.
	 */
	public void replay() {
		applied.ifPresent(target -> {
			logger.info("Replaying {} on {}", target.target(), target.slot());
			configureSlot(target.target(), target.slot());
			Backend.ALL.forEach(backend -> haproxy.setReady(backend, target.slot()));
		});
	}

	public void apply(ActiveTarget target) {
		// Record equality means the same installation id and both hosts, so re-sending an
		// unchanged descriptor causes no flip.
		if (applied.isPresent() && applied.get().target().equals(target)) {
			logger.debug("Target {} already applied", target.installationId());
			return;
		}
		// Slots alternate: with B applied the standby is A; with nothing applied the target goes
		// to A and there is no previous slot to cut.
		Slot standby = applied.map(a -> a.slot().other()).orElse(Slot.A);
		logger.info("Switching to {} on {}", target, standby);

		configureSlot(target, standby);
		Backend.ALL.forEach(backend -> haproxy.setReady(backend, standby));
		awaitHealthy(standby);

		// The old slot is cut only after the standby was marked ready and waited for, so HAProxy
		// has a ready server before the previous one enters maintenance.
		applied.ifPresent(previous -> cut(previous.slot()));

		// Memory is updated before saving, so a failed save still leaves the switch in effect,
		// with persisted false.
		applied = Optional.of(new AppliedTarget(target, standby));
		persist();
		logger.info("Switched to {} ({})", target.installationId(), standby);
	}

	private void persist() {
		try {
			stateStore.saveApplied(applied.orElseThrow());
			persisted = true;
		} catch (RuntimeException e) {
			persisted = false;
			logger.error("Unable to persist the applied target, retrying later", e);
		}
	}

	/** Retries a persistence that previously failed. */
	public void persistIfNeeded() {
		if (!persisted && applied.isPresent()) {
			persist();
		}
	}

	private void configureSlot(ActiveTarget target, Slot slot) {
		haproxy.setAddress(Backend.HTTPS, slot, target.httpsHost());
		// The HTTP and MAIL backends reuse the HTTPS host; only SMTP gets its own host.
		haproxy.setAddress(Backend.HTTP, slot, target.httpsHost());
		haproxy.setAddress(Backend.SMTP, slot, target.smtpHost());
		haproxy.setAddress(Backend.MAIL, slot, target.httpsHost());
	}

	private void awaitHealthy(Slot slot) {
		Instant deadline = Instant.now().plus(healthWait);
		// With a healthWait of 2 s and 250 ms polls, at most about eight checks run; a missing
		// server state counts as unhealthy, and timing out only logs, so apply continues.
		while (Instant.now().isBefore(deadline)) {
			boolean healthy = haproxy.serverState(Backend.HTTPS, slot).map(state -> state.running() && state.ready())
					.orElse(false);
			if (healthy) {
				return;
			}
			sleeper.accept(POLL_INTERVAL);
		}
		logger.error("{} not reported healthy within {}, switching anyway as the previous node is being demoted", slot,
				healthWait);
	}

	private void cut(Slot slot) {
		logger.info("Cutting {} : maintenance then session shutdown on every backend", slot);
		Backend.ALL.forEach(backend -> {
			haproxy.setMaintenance(backend, slot);
			haproxy.shutdownSessions(backend, slot);
		});
	}

	private static void sleep(Duration duration) {
		try {
			Thread.sleep(duration.toMillis());
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the wait loop still polls until its deadline.
			Thread.currentThread().interrupt();
		}
	}
}
