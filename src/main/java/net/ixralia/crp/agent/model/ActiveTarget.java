package net.ixralia.crp.agent.model;

import io.vertx.core.json.JsonObject;

/**
 * The active node descriptor : the installation to serve plus the upstreams to
 * apply.
 */
public record ActiveTarget(String installationId, String httpsHost, String smtpHost) {

	public static ActiveTarget fromJson(JsonObject json) {
		return new ActiveTarget(json.getString("installationId"), json.getJsonObject("https").getString("host"),
				json.getJsonObject("smtp").getString("host"));
	}

	public JsonObject toJson() {
		return new JsonObject().put("installationId", installationId)
				.put("https", new JsonObject().put("host", httpsHost))
				.put("smtp", new JsonObject().put("host", smtpHost));
	}

	/** The installation id without its leading {@code ixralia-} prefix. */
	public String shortInstallationId() {
		return installationId.replaceFirst("^ixralia-", "");
	}
}
