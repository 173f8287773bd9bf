/*
 * Deploys the Vert.x verticles through VertxPlatform and blocks start until deployment ends. On
 * success it logs, signals systemd readiness if systemd is present, and returns EXIT_OK. On
 * failure it logs the cause and exits the JVM with status 1.
 */
package net.ixralia.crp.agent;

import java.util.concurrent.CompletableFuture;

import net.ixralia.lib.vertx.VertxPlatform;
import net.ixralia.systemd.notify.SystemD;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrpAgentLauncher implements IApplication {

	private static final Logger logger = LoggerFactory.getLogger(CrpAgentLauncher.class);
	/**
	 * Boxed so that the equals check below can match the Object produced by the exceptionally
	 * branch.
	 */
	private static final Integer EXIT_FAILURE = 1;

	@Override
	public Object start(IApplicationContext context) {

		Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
			logger.error("Unhandled exception in {}", thread, exception);
		});

		CompletableFuture<Void> started = new CompletableFuture<>();
		VertxPlatform.spawnVerticles(result -> {
			if (result.failed()) {
				started.completeExceptionally(result.cause());
			} else {
				started.complete(null);
			}
		});

		Object returnCode = started.thenApply(v -> {
			logger.info("CRP agent started");
			if (SystemD.isAvailable()) {
				SystemD.get().notifyReady();
			}
			return IApplication.EXIT_OK;
		}).exceptionally(t -> {
			logger.error("CRP agent failed to start", t);
			return EXIT_FAILURE;
		}).join();

		if (EXIT_FAILURE.equals(returnCode)) {
			// The process exits here rather than handing a failure code back to the Equinox
			// framework.
			System.exit(EXIT_FAILURE);
		}

		return returnCode;
	}

	@Override
	public void stop() {
		logger.info("CRP agent stopped");
	}

}
