package net.ixralia.lib.vertx;

/**
 * Stand-in for the maker's Vert.x platform library, which is not served: marks a factory whose
 * verticle is deployed once, as every factory is here.
 */
public interface IUniqueVerticleFactory {

}
