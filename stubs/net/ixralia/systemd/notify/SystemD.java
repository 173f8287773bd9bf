package net.ixralia.systemd.notify;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain stand-in for the maker's systemd notify library: systemd is a host and is not rebuilt.
 * The readiness goes to Debian's systemd-notify.
 */
public final class SystemD {

	private static final Logger logger = LoggerFactory.getLogger(SystemD.class);
	private static final SystemD INSTANCE = new SystemD();

	/** True when systemd gave the service a notification socket. */
	public static boolean isAvailable() {
		return System.getenv("NOTIFY_SOCKET") != null;
	}

	public static SystemD get() {
		return INSTANCE;
	}

	/** Sends READY=1. */
	public void notifyReady() {
		try {
			new ProcessBuilder("systemd-notify", "--ready", "--no-block").inheritIO().start().waitFor();
		} catch (IOException e) {
			logger.warn("Unable to notify systemd: {}", e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
