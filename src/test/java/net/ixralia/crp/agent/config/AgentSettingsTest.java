/*
 * Checks how AgentSettings loads and reports settings. The first test checks the precedence of the
 * sources: the override file wins over system properties, and those win over the bundled
 * reference. It also checks that the kafka properties file supplies the ZooKeeper servers. The
 * second test builds settings from a map and checks the list of unusable settings.
 */
package net.ixralia.crp.agent.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentSettingsTest {

	@Test
	void overrideFileBeatsSystemPropertiesWhichBeatTheReference() throws IOException {
		Path override = Path.of(AgentSettings.OVERRIDE_PATH);
		Path kafka = Path.of(AgentSettings.KAFKA_PROPERTIES);
		// Runs only where /etc is writable and the override directory does not exist yet, so no
		// real configuration is touched.
		assumeTrue(Files.isWritable(Path.of("/etc")), "writes " + override.getParent());
		assumeFalse(Files.exists(override.getParent()), "a real " + override.getParent() + " is left alone");
		Files.createDirectories(override.getParent());
		Files.writeString(override, "crp.admin.port = 9001\n");
		// crp.zk.servers is left unset, so zkServers comes from this file.
		Files.writeString(kafka, "zookeeper.servers=zk1:2181\n");
		System.setProperty("crp.admin.port", "9000");
		System.setProperty("crp.state.dir", "/srv/crp");
		ConfigFactory.invalidateCaches();
		try {
			AgentSettings settings = AgentSettings.load();

			// The override's 9001 wins over the property's 9000, the state dir comes from a
			// property and the 30s wait from the reference.
			assertEquals(9001, settings.adminPort());
			assertEquals(Path.of("/srv/crp"), settings.stateDir());
			assertEquals(Duration.ofSeconds(30), settings.switchHealthWait());
			assertEquals("zk1:2181", settings.zkServers());
		} finally {
			// Removes everything the test created and drops the cached config, even when an
			// assertion fails.
			Files.delete(override);
			Files.delete(kafka);
			Files.delete(override.getParent());
			System.clearProperty("crp.admin.port");
			System.clearProperty("crp.state.dir");
			ConfigFactory.invalidateCaches();
		}
	}

	@Test
	void missingListsEveryUnusableSetting(@TempDir Path dir) throws IOException {
		// A blank forest id, absent ZooKeeper servers and a certificate path that is a directory
		// are each reported, in this order.
		assertEquals(List.of("crp.forest-id", "crp.zk.servers (or zookeeper.servers in /etc/bm/kafka.properties)",
				"TLS certificate " + dir), settings(" ", null, dir).missing());

		Path certificate = Files.createFile(dir.resolve("crp.pem"));
		assertEquals(List.of(), settings("forest", "zk1:2181", certificate).missing());
	}

	/**
	 * Bypasses load(): the map sits on top of the bundled reference.conf.
	 */
	private static AgentSettings settings(String forestId, String zkServers, Path certificate) {
		Map<String, Object> values = new HashMap<>();
		values.put("crp.forest-id", forestId);
		values.put("crp.zk.servers", zkServers);
		values.put("crp.tls.certificate", certificate.toString());
		return AgentSettings.from(ConfigFactory.parseMap(values)
				.withFallback(ConfigFactory.parseResources("resources/reference.conf")).resolve());
	}
}
