/*
 * Serves a small JSON HTTP API on the loopback address. GET /status reports the offline flag, the
 * applied target and slot, and each HAProxy server's state per backend. POST /offline and POST
 * /online flip the offline controller. Deployment completes only once listening succeeds, so a
 * failed bind fails the deployment. Any runtime exception from a route becomes a 500 carrying its
 * message.
 */
package net.ixralia.crp.agent.admin;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import net.ixralia.crp.agent.haproxy.Backend;
import net.ixralia.crp.agent.haproxy.HaproxyCommands;
import net.ixralia.crp.agent.haproxy.ServerState;
import net.ixralia.crp.agent.offline.OfflineController;
import net.ixralia.crp.agent.switching.TargetApplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local (loopback) admin endpoint : status inspection and the offline switch
 * (see {@link OfflineController}).
 */
public class AdminHttpVerticle extends AbstractVerticle {

	private static final Logger logger = LoggerFactory.getLogger(AdminHttpVerticle.class);
	private static final String LOOPBACK = "127.0.0.1";

	private final int port;
	private final OfflineController offline;
	private final TargetApplier applier;
	private final HaproxyCommands haproxy;

	public AdminHttpVerticle(int port, OfflineController offline, TargetApplier applier, HaproxyCommands haproxy) {
		this.port = port;
		this.offline = offline;
		this.applier = applier;
		this.haproxy = haproxy;
	}

	@Override
	public void start(Promise<Void> started) {
		// The start promise completes only inside onSuccess, so callers awaiting deployment see a
		// bind failure. The logged actualPort also shows the port the OS picked when the
		// configured port is 0.
		vertx.createHttpServer().requestHandler(this::handle).listen(port, LOOPBACK).onSuccess(server -> {
			logger.info("Admin endpoint listening on {}:{}", LOOPBACK, server.actualPort());
			started.complete();
		}).onFailure(started::fail);
	}

	private void handle(HttpServerRequest request) {
		HttpServerResponse response = request.response().putHeader("Content-Type", "application/json");
		try {
			// Routes match on exact method and path. For example, GET /offline falls through to
			// 404, and query strings do not affect matching because path() excludes them.
			if (request.method() == HttpMethod.GET && "/status".equals(request.path())) {
				response.end(status().encodePrettily());
			} else if (request.method() == HttpMethod.POST && "/offline".equals(request.path())) {
				offline.goOffline();
				// The reported delay is the controller's total grace, truncated to whole seconds
				// by toSeconds.
				response.end(new JsonObject().put("offline", true)
						.put("sessionsCutAfterSeconds", offline.totalGrace().toSeconds()).encode());
			} else if (request.method() == HttpMethod.POST && "/online".equals(request.path())) {
				offline.goOnline();
				response.end(new JsonObject().put("offline", false).encode());
			} else {
				response.setStatusCode(404).end(new JsonObject().put("error", "unknown route").encode());
			}
		} catch (RuntimeException e) {
			logger.error("Admin request {} {} failed", request.method(), request.path(), e);
			// If the exception has no message, the error field is written as null.
			response.setStatusCode(500).end(new JsonObject().put("error", e.getMessage()).encode());
		}
	}

	public JsonObject status() {
		JsonObject status = new JsonObject().put("offline", offline.offline());
		// Target and slot are added only when the applier reports an applied state; otherwise the
		// status holds just offline and servers.
		applier.applied()
				.ifPresent(applied -> status.put("target", applied.target().toJson()).put("slot", applied.slot().name()));
		JsonArray servers = new JsonArray();
		// Servers are listed backend by backend in Backend.ALL order. A runtime failure while
		// querying HAProxy here ends in the 500 branch of handle.
		for (Backend backend : Backend.ALL) {
			for (ServerState server : haproxy.serversState(backend)) {
				servers.add(new JsonObject().put("backend", server.backend()).put("server", server.server())
						.put("address", server.address()).put("port", server.port()).put("running", server.running())
						.put("ready", server.ready()));
			}
		}
		return status.put("servers", servers);
	}

}
