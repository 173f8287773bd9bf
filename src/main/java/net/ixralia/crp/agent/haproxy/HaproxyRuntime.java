package net.ixralia.crp.agent.haproxy;

/** Access to the HAProxy runtime API (stats socket). */
public interface HaproxyRuntime {

	/** Sends one command to the runtime API and returns the raw response. */
	String send(String command);
}
