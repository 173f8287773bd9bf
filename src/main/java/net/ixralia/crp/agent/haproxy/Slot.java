package net.ixralia.crp.agent.haproxy;

/** The two persistent server slots behind every HAProxy backend. */
public enum Slot {
	A("slot_a"), B("slot_b");

	private final String serverName;

	Slot(String serverName) {
		this.serverName = serverName;
	}

	public String serverName() {
		return serverName;
	}

	/**
	 * With exactly two slots, other() always returns the opposite slot.
	 */
	public Slot other() {
		return this == A ? B : A;
	}
}
