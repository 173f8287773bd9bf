package net.ixralia.crp.agent.haproxy;

import java.util.List;

/** IxraLia HAProxy backends; each hosts slot_a and slot_b. */
public enum Backend {
	/**
	 * These names must match the backend names in the HAProxy template, since commands address
	 * servers as name/slot.
	 */
	HTTPS("be_bm"), HTTP("be_http"), SMTP("be_smtp"), MAIL("be_mail");

	public static final List<Backend> ALL = List.of(values());

	private final String haproxyName;

	Backend(String haproxyName) {
		this.haproxyName = haproxyName;
	}

	public String haproxyName() {
		return haproxyName;
	}
}
