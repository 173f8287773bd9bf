package net.ixralia.lib.vertx;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.ThreadingModel;
import io.vertx.core.Vertx;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's Vert.x platform library, which is not served: creates Vert.x and
 * deploys one verticle from each registered {@link IVerticleFactory}.
 */
public final class VertxPlatform {

	private static final Logger logger = LoggerFactory.getLogger(VertxPlatform.class);

	private VertxPlatform() {
	}

	/**
	 * Calls the handler once: success when every verticle is deployed, else the first failure.
	 */
	public static void spawnVerticles(Handler<AsyncResult<Void>> handler) {
		Vertx vertx = Vertx.vertx();
		List<Future<String>> deployments = new ArrayList<>();
		// The factories are looked up with this bundle's class loader, which holds the registrations.
		for (IVerticleFactory factory : ServiceLoader.load(IVerticleFactory.class,
				IVerticleFactory.class.getClassLoader())) {
			ThreadingModel model = factory.runOnVirtualThread() ? ThreadingModel.VIRTUAL_THREAD
					: factory.isWorker() ? ThreadingModel.WORKER : ThreadingModel.EVENT_LOOP;
			logger.info("Deploying {} on {}", factory.getClass().getName(), model);
			deployments.add(vertx.deployVerticle(factory.newInstance(), new DeploymentOptions().setThreadingModel(model)));
		}
		Future.all(deployments).<Void>mapEmpty().onComplete(handler);
	}
}
