/*
 * Starts the agent through its launcher against an embedded ZooKeeper and a live HAProxy. The
 * tests run in order on that one agent, and each relies on what the earlier ones left behind.
 * setUp clears the working directory, makes a self-signed certificate, seeds an earlier run's
 * state and creates the forest members. It then passes every setting as a system property, and
 * tearDown removes them again. The tests act through the admin HTTP port, the HAProxy health
 * endpoint and the active node in ZooKeeper. They check the results through HAProxy's runtime
 * socket and the state directory, and await polls for changes that land asynchronously.
 */
package net.ixralia.crp.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.ConfigFactory;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.ixralia.crp.agent.haproxy.Backend;
import net.ixralia.crp.agent.haproxy.HaproxyCommands;
import net.ixralia.crp.agent.haproxy.ServerState;
import net.ixralia.crp.agent.haproxy.Slot;
import net.ixralia.crp.agent.haproxy.UnixSocketHaproxyRuntime;
import net.ixralia.crp.agent.model.ActiveTarget;
import net.ixralia.crp.agent.state.AgentStateStore;
import net.ixralia.crp.agent.state.AgentStateStore.AppliedTarget;
import net.ixralia.crp.agent.zk.ActiveNodeWatcher;
import net.ixralia.lib.vertx.VertxPlatform;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.eclipse.equinox.app.IApplication;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The agent as its launcher starts it, against ZooKeeper and a real HAProxy that the systemctl
 * stand-in runs on the rendered configuration. The jobs run in order on one agent.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentVerticleTest {

	/** The pom points the systemctl stand-in at this configuration. */
	private static final Path CONFIG = Path.of(System.getenv("CRP_HAPROXY_CONFIG"));
	/**
	 * HAProxy's pid as it was started; stopHaproxy reads it to end that process.
	 */
	private static final Path PID_FILE = Path.of(System.getenv("CRP_HAPROXY_PIDFILE"));
	/**
	 * Everything the agent writes lives under this directory, which setUp empties and rebuilds.
	 */
	private static final Path DIR = CONFIG.getParent();
	private static final Path STATE = DIR.resolve("state");
	private static final String FOREST = "forest";
	private static final ActiveTarget SAVED = new ActiveTarget("ixralia-saved", "127.0.0.9", "127.0.0.9");
	private static final ActiveTarget FIRST = new ActiveTarget("ixralia-first", "127.0.0.2", "127.0.0.3");
	private static final ActiveTarget SECOND = new ActiveTarget("ixralia-second", "127.0.0.4", "127.0.0.5");

	/**
	 * Shared by health() and send() for every HTTP call.
	 */
	private static final HttpClient http = HttpClient.newHttpClient();
	private static TestingServer zookeeper;
	private static CuratorFramework curator;
	/**
	 * Talks to the agent's HAProxy over the same socket and flags map, so tests read server state
	 * without going through the agent.
	 */
	private static HaproxyCommands haproxy;
	/**
	 * A port found free in setUp, handed to the agent as crp.admin.port.
	 */
	private static int adminPort;

	@BeforeAll
	static void setUp() throws Exception {
		// An HAProxy left from another run must go before its files are deleted.
		stopHaproxy();
		if (Files.exists(DIR)) {
			try (Stream<Path> files = Files.walk(DIR)) {
				// Reverse order deletes each file before its directory, so every directory is
				// empty when its turn comes; DIR itself goes too.
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
		Files.createDirectories(STATE);
		Path pem = DIR.resolve("crp.pem");
		// A self-signed localhost certificate; run fails the setup if openssl exits non-zero.
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=localhost", "-keyout",
				DIR.resolve("key.pem").toString(), "-out", DIR.resolve("cert.pem").toString());
		// Certificate followed by key in one file, the form crp.tls.certificate is given in.
		Files.writeString(pem, Files.readString(DIR.resolve("cert.pem")) + Files.readString(DIR.resolve("key.pem")));

		// What an earlier run left: a target on slot B, the offline marker, a flags map without the key.
		AgentStateStore earlier = new AgentStateStore(STATE);
		earlier.saveApplied(new AppliedTarget(SAVED, Slot.B));
		earlier.setOffline(true);
		// Test 2 checks that this file is left as it is, while the offline flag still reaches
		// HAProxy.
		Files.writeString(STATE.resolve("flags.map"), "kept 1\n");

		zookeeper = new TestingServer();
		// RetryOneTime(100) retries a failed ZooKeeper operation once after 100 ms.
		curator = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
		curator.start();
		// Only these two member nodes exist under the forest, so the targets named outside them in
		// test 5 are refused.
		for (String member : new String[] { "first", "second" }) {
			curator.create().creatingParentsIfNeeded().forPath(ActiveNodeWatcher.FOREST_ROOT + "/" + FOREST + "/" + member);
		}
		// The socket is closed at once, so the port is free again when the agent binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			adminPort = socket.getLocalPort();
		}
		// System properties are read when settings load; forest-id is left for the tests to set.
		System.setProperty("crp.zk.servers", zookeeper.getConnectString());
		System.setProperty("crp.tls.certificate", pem.toString());
		System.setProperty("crp.state.dir", STATE.toString());
		System.setProperty("crp.haproxy.socket", DIR.resolve("haproxy.sock").toString());
		System.setProperty("crp.haproxy.config", CONFIG.toString());
		System.setProperty("crp.admin.port", String.valueOf(adminPort));
		// Short graces: the sessions are cut after 1s + 1s = 2s, as test 4 expects.
		System.setProperty("crp.switch.health-wait", "5s");
		System.setProperty("crp.offline.probe-grace", "1s");
		System.setProperty("crp.offline.tunnel-grace", "1s");
		// The flags map path matches the agent's, so commands on it refer to the same map.
		haproxy = new HaproxyCommands(new UnixSocketHaproxyRuntime(DIR.resolve("haproxy.sock")), STATE.resolve("flags.map"));
	}

	@AfterAll
	static void tearDown() throws IOException {
		// HAProxy outlives the agent's tests, so it is ended here.
		stopHaproxy();
		curator.close();
		zookeeper.close();
		// Clears each property setUp set plus the forest-id the tests set, then drops the cached
		// config so later tests in this JVM load fresh settings.
		for (String key : new String[] { "forest-id", "zk.servers", "tls.certificate", "state.dir", "haproxy.socket",
				"haproxy.config", "admin.port", "switch.health-wait", "offline.probe-grace", "offline.tunnel-grace" }) {
			System.clearProperty("crp." + key);
		}
		ConfigFactory.invalidateCaches();
	}

	@Test
	@Order(1)
	void startRefusesIncompleteSettings() throws Exception {
		// A blank forest id counts as missing; invalidateCaches makes the next load read it.
		System.setProperty("crp.forest-id", " ");
		ConfigFactory.invalidateCaches();
		CompletableFuture<Throwable> failure = new CompletableFuture<>();
		// spawnVerticles reports the first failing deployment; its message lists every missing
		// setting.
		VertxPlatform.spawnVerticles(result -> failure.complete(result.cause()));

		assertTrue(failure.get(30, TimeUnit.SECONDS).getMessage().contains("missing: [crp.forest-id]"));
		// setUp deleted the configuration, so its absence shows that start stopped before
		// rendering.
		assertFalse(Files.exists(CONFIG));
	}

	@Test
	@Order(2)
	void startRendersTheConfigurationStartsHaproxyAndReplaysTheSavedState() throws Exception {
		// With a real forest id every setting is usable and start goes through.
		System.setProperty("crp.forest-id", FOREST);
		ConfigFactory.invalidateCaches();

		assertEquals(IApplication.EXIT_OK, new CrpAgentLauncher().start(null));

		// The socket setting was put into the rendered configuration.
		assertTrue(Files.readString(CONFIG).contains("stats socket " + DIR.resolve("haproxy.sock") + " "));
		assertTrue(Files.readString(STATE.resolve("503-retry.http")).startsWith("HTTP/1.1 503"));
		assertTrue(Files.exists(STATE.resolve("haproxy.cfg.template.origin")));
		assertEquals("kept 1\n", Files.readString(STATE.resolve("flags.map")));
		// HAProxy answers on its runtime socket, so it was started.
		assertTrue(haproxy.reachable());
		// The saved target was replayed onto slot B.
		assertEquals(Optional.of("127.0.0.9"), address(Backend.HTTPS, Slot.B));
		// The map lacked the key: the replayed flag was added.
		assertEquals(503, health());
	}

	@Test
	@Order(3)
	void statusListsTheAppliedTargetAndEveryServer() throws Exception {
		// The agent still holds the offline marker and target that setUp seeded.
		JsonObject status = new JsonObject(send("GET", "/status").body());

		assertTrue(status.getBoolean("offline"));
		assertEquals(SAVED.toJson(), status.getJsonObject("target"));
		assertEquals("B", status.getString("slot"));
		// One entry per backend and slot; index 5 is be_smtp slot_b with SAVED's address on port
		// 25.
		assertEquals(8, status.getJsonArray("servers").size());
		assertEquals(new JsonObject().put("backend", "be_smtp").put("server", "slot_b").put("address", "127.0.0.9")
				.put("port", 25).put("running", true).put("ready", true), status.getJsonArray("servers").getJsonObject(5));
	}

	@Test
	@Order(4)
	void offlineFailsTheHealthProbeAndOnlineRestoresIt() throws Exception {
		// The saved state is offline, so the agent goes online first; the body reports the new
		// flag.
		assertEquals("{\"offline\":false}", send("POST", "/online").body());
		assertEquals(200, health());

		HttpResponse<String> offline = send("POST", "/offline");
		// 2 is probe-grace 1s plus tunnel-grace 1s.
		assertEquals(new JsonObject().put("offline", true).put("sessionsCutAfterSeconds", 2),
				new JsonObject(offline.body()));
		assertEquals(503, health());

		send("POST", "/online");
		assertEquals(200, health());
		// Only POST is routed on /offline; a GET gets 404.
		assertEquals(404, send("GET", "/offline").statusCode());
	}

	@Test
	@Order(5)
	void newActiveNodeSwitchesTheStandbySlot() throws Exception {
		// Slot B carries the live target, so the new one goes to the standby slot A.
		activate(FIRST);
		await(() -> applied().equals(Optional.of(new AppliedTarget(FIRST, Slot.A))));

		for (Backend backend : Backend.ALL) {
			ServerState standby = haproxy.serverState(backend, Slot.A).orElseThrow();
			// The SMTP backend takes the target's third field, every other backend its second.
			assertEquals(backend == Backend.SMTP ? "127.0.0.3" : "127.0.0.2", standby.address());
			assertTrue(standby.running() && standby.ready());
			// The old slot is no longer ready once the switch is done.
			assertFalse(haproxy.serverState(backend, Slot.B).orElseThrow().ready());
		}
		// The switch is also saved to haproxy.state in the state directory.
		assertTrue(Files.readString(STATE.resolve("haproxy.state")).contains(" slot_a 127.0.0.2 "));

		// Not a member of the forest: refused.
		activate(new ActiveTarget("ixralia-stranger", "127.0.0.6", "127.0.0.6"));
		// A refusal changes nothing that could be awaited, so the test waits a second and checks
		// that both slots are unchanged.
		Thread.sleep(1000);
		assertEquals(Optional.of("127.0.0.2"), address(Backend.HTTPS, Slot.A));
		assertEquals(Optional.of("127.0.0.9"), address(Backend.HTTPS, Slot.B));

		// Members that cannot be listed refuse it too.
		String forest = ActiveNodeWatcher.FOREST_ROOT + "/" + FOREST;
		// Removing READ from the forest node stops its members from being listed.
		curator.setACL().withACL(List.of(new ACL(ZooDefs.Perms.ALL & ~ZooDefs.Perms.READ, ZooDefs.Ids.ANYONE_ID_UNSAFE)))
				.forPath(forest);
		activate(new ActiveTarget("ixralia-stranger", "127.0.0.7", "127.0.0.7"));
		Thread.sleep(1000);
		// Full access is restored so the later activations can list the members again.
		curator.setACL().withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE).forPath(forest);
		assertEquals(Optional.of("127.0.0.9"), address(Backend.HTTPS, Slot.B));

		// The applied target again changes nothing, so the next one still lands on B.
		activate(FIRST);
		// FIRST is already applied; the pause lets that no-op pass before SECOND is written.
		Thread.sleep(1000);
		activate(SECOND);
		await(() -> applied().equals(Optional.of(new AppliedTarget(SECOND, Slot.B))));
		assertEquals(Optional.of("127.0.0.4"), address(Backend.HTTPS, Slot.B));
	}

	@Test
	@Order(6)
	void haproxyRestartReplaysTheAppliedTargetAndTheOfflineFlag() throws Exception {
		// Offline is set before the restart so the test can check that the flag is replayed.
		send("POST", "/offline");
		stopHaproxy();
		// With haproxy.state gone, slot B can get its address back only through the agent's
		// replay.
		Files.delete(STATE.resolve("haproxy.state"));
		// A health probe (every 10s) finds HAProxy gone, so any later uptime counts as a restart.
		Thread.sleep(11_000);
		// Starts HAProxy again on the rendered configuration; run checks the exit code.
		run("systemctl", "reload", "bm-haproxy");

		// SECOND's address on slot B, together with the 503 probe, shows both the target and the
		// offline flag came back.
		await(() -> address(Backend.HTTPS, Slot.B).equals(Optional.of("127.0.0.4")));
		assertEquals(503, health());
	}

	@Test
	@Order(7)
	void startFailsWhenTheAdminPortIsTaken() throws Exception {
		// The running agent holds the admin port.
		CompletableFuture<Throwable> failure = new CompletableFuture<>();
		// A second deployment in this JVM, with the same settings, tries to bind the admin port
		// the first agent already holds.
		VertxPlatform.spawnVerticles(result -> failure.complete(result.cause()));

		assertTrue(failure.get(30, TimeUnit.SECONDS) instanceof BindException);
	}

	/**
	 * A new store each call reads whatever the agent last wrote to disk.
	 */
	private static Optional<AppliedTarget> applied() {
		return new AgentStateStore(STATE).applied();
	}

	private static Optional<String> address(Backend backend, Slot slot) {
		// Empty when HAProxy reports no such server.
		return haproxy.serverState(backend, slot).map(ServerState::address);
	}

	private static void activate(ActiveTarget target) throws Exception {
		// The first call creates the active node and later calls overwrite its JSON; the agent
		// reacts to each write.
		String path = ActiveNodeWatcher.activePath(FOREST);
		byte[] data = target.toJson().encode().getBytes(StandardCharsets.UTF_8);
		if (curator.checkExists().forPath(path) == null) {
			curator.create().forPath(path, data);
		} else {
			curator.setData().forPath(path, data);
		}
	}

	/**
	 * Port 8404 is the HAProxy health endpoint of the rendered configuration; the body is ignored.
	 */
	private static int health() throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://localhost:8404/health")).build(),
				HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	private static HttpResponse<String> send(String method, String path) throws Exception {
		// The admin endpoints take no body, even for POST.
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + adminPort + path))
				.method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 200 ms and fails the test once 20 seconds have passed.
		Instant deadline = Instant.now().plusSeconds(20);
		while (!condition.getAsBoolean()) {
			assertTrue(Instant.now().isBefore(deadline), "condition not met within 20s");
			Thread.sleep(200);
		}
	}

	private static void run(String... command) throws Exception {
		// The command's output goes to the test's; a non-zero exit fails with the command line as
		// message.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", command));
	}

	private static void stopHaproxy() throws IOException {
		if (Files.exists(PID_FILE)) {
			// The pid may belong to no live process; if one exists, it is ended and waited for so
			// its socket and ports are free.
			ProcessHandle.of(Long.parseLong(Files.readString(PID_FILE).strip())).ifPresent(process -> {
				process.destroy();
				process.onExit().join();
			});
		}
	}
}
