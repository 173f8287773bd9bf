package net.ixralia.lib.vertx;

import io.vertx.core.Verticle;

/**
 * Stand-in for the maker's Vert.x platform library, which is not served: a verticle that
 * {@link VertxPlatform#spawnVerticles} deploys, registered in META-INF/services.
 */
public interface IVerticleFactory {

	boolean isWorker();

	boolean runOnVirtualThread();

	Verticle newInstance();

}
