/*
 * Builds an immutable settings record from layered Typesafe Config sources. The bundled reference
 * file is the lowest layer, JVM system properties override it, and the file at OVERRIDE_PATH, when
 * it exists, overrides both. from() reads every value under the crp section, and falls back to the
 * kafka properties file when zk.servers is null. missing() then reports required values that are
 * unusable, and the path helpers derive fixed file names inside stateDir.
 */
package net.ixralia.crp.agent.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immutable view over the crp-agent configuration; the reference defaults are
 * bundled in resources/reference.conf, overridable through /etc/bm/crp.conf and
 * -D system properties.
 */
public record AgentSettings(String forestId, String zkServers, Path tlsCertificate, boolean frontAcceptProxy,
		boolean proxyProtocolHttps, boolean proxyProtocolMail, Path haproxySocket, Path haproxyConfig,
		Optional<Path> haproxyTemplate, Path stateDir, int adminPort, Duration switchHealthWait, Duration offlineProbeGrace, Duration offlineTunnelGrace) {

	private static final Logger logger = LoggerFactory.getLogger(AgentSettings.class);

	public static final String OVERRIDE_PATH = "/etc/bm/crp.conf";
	public static final String KAFKA_PROPERTIES = "/etc/bm/kafka.properties";
	private static final String REFERENCE = "resources/reference.conf";

	public static AgentSettings load() {
		Config reference = ConfigFactory.parseResourcesAnySyntax(AgentSettings.class.getClassLoader(), REFERENCE);
		// withFallback keeps the receiver's values, so a key set both as a -D property and in
		// reference.conf takes the property's value.
		Config config = ConfigFactory.systemProperties().withFallback(reference);
		File override = new File(OVERRIDE_PATH);
		if (override.exists()) {
			// Parsed last and placed in front, so the override file beats both system properties
			// and reference defaults.
			config = ConfigFactory.parseFile(override).withFallback(config);
		}
		// resolve() expands ${...} substitutions across all layers at once, so from() only ever
		// sees final values.
		return from(config.resolve());
	}

	public static AgentSettings from(Config config) {
		Config crp = config.getConfig("crp");
		// getIsNull throws when the key is absent entirely, so reference.conf must declare
		// zk.servers, even as null. When both sources are empty the field is null, and missing()
		// reports it rather than failing here.
		String resolvedZkServers = crp.getIsNull("zk.servers") ? legacyZkServers().orElse(null) : crp.getString("zk.servers");
		// An absent or null haproxy.template yields an empty Optional, which makes the renderer
		// use its bundled template.
		Optional<Path> template = crp.hasPath("haproxy.template") && !crp.getIsNull("haproxy.template")
				? Optional.of(Path.of(crp.getString("haproxy.template"))) : Optional.empty();
		// Each required getter throws ConfigException when its key is missing or has the wrong
		// type. getDuration accepts values such as "30s".
		return new AgentSettings(crp.getString("forest-id"), resolvedZkServers,
				Path.of(crp.getString("tls.certificate")), crp.getBoolean("front.accept-proxy"),
				crp.getBoolean("proxy-protocol.https"), crp.getBoolean("proxy-protocol.mail"),
				Path.of(crp.getString("haproxy.socket")), Path.of(crp.getString("haproxy.config")), template,
				Path.of(crp.getString("state.dir")), crp.getInt("admin.port"), crp.getDuration("switch.health-wait"),
				crp.getDuration("offline.probe-grace"), crp.getDuration("offline.tunnel-grace"));
	}

	/**
	 * Returns readable names of the unusable values; an empty list means the settings can be used.
	 * The certificate is checked on disk at call time, so the result can change between calls.
	 */
	public List<String> missing() {
		List<String> problems = new ArrayList<>();
		if (forestId == null || forestId.isBlank()) {
			problems.add("crp.forest-id");
		}
		if (zkServers == null || zkServers.isBlank()) {
			problems.add("crp.zk.servers (or zookeeper.servers in " + KAFKA_PROPERTIES + ")");
		}
		if (!Files.isRegularFile(tlsCertificate)) {
			problems.add("TLS certificate " + tlsCertificate);
		}
		return problems;
	}

	public Path serverStateFile() {
		// Example: a stateDir of /var/crp gives /var/crp/haproxy.state. The other helpers differ
		// only in the file name they append.
		return stateDir.resolve("haproxy.state");
	}

	public Path flagsMap() {
		return stateDir.resolve("flags.map");
	}

	public Path chrootDir() {
		return stateDir.resolve("chroot");
	}

	public Path retryErrorFile() {
		return stateDir.resolve("503-retry.http");
	}

	public Path templateReference() {
		return stateDir.resolve("haproxy.cfg.template.origin");
	}

	/**
	 * Falls back to the zookeeper.servers key of the kafka properties when no
	 * explicit crp key is set.
	 */
	private static Optional<String> legacyZkServers() {
		File kafkaProperties = new File(KAFKA_PROPERTIES);
		if (!kafkaProperties.exists()) {
			return Optional.empty();
		}
		// When loading fails, the empty Properties object below simply finds no key, so the method
		// returns an empty Optional instead of throwing.
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(kafkaProperties.toPath())) {
			properties.load(in);
		} catch (Exception e) {
			// An unreadable kafka.properties only yields a warning; the lookup goes on.
			logger.warn("Unable to read {}: {}", kafkaProperties, e.getMessage());
		}
		return Optional.ofNullable(properties.getProperty("zookeeper.servers"));
	}
}
