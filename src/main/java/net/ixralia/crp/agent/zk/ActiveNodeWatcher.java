/*
 * Connects to ZooKeeper through Curator, caches the single active node of one forest, and hands
 * each created or changed descriptor to the callback once it parses and passes a forest membership
 * check. Membership is read from the forest node's children, excluding the active node itself.
 * Deletions and bad data are logged and never reach the callback, so the consumer keeps its last
 * target. start() must run before any event flows, and close() releases both the cache and the
 * client.
 */
package net.ixralia.crp.agent.zk;

import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.ixralia.crp.agent.model.ActiveTarget;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.apache.curator.retry.BoundedExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the {@code active} node of the owned forest and signals each new
 * descriptor.
 */
public class ActiveNodeWatcher implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(ActiveNodeWatcher.class);

	public static final String FOREST_ROOT = "/ixralia.net/v5";
	public static final String ACTIVE_NODE = "active";

	private final String forestPath;
	private final String activePath;
	private final CuratorFramework curator;
	private final Consumer<ActiveTarget> onTarget;
	private CuratorCache cache;

	public ActiveNodeWatcher(String connectString, String forestName, Consumer<ActiveTarget> onTarget) {
		this.forestPath = FOREST_ROOT + "/" + forestName;
		this.activePath = forestPath + "/" + ACTIVE_NODE;
		this.onTarget = onTarget;
		// Retries start at 100 ms and back off up to 10 s between attempts.
		this.curator = CuratorFrameworkFactory.newClient(connectString,
				new BoundedExponentialBackoffRetry(100, 10_000, Integer.MAX_VALUE));
	}

	public static String activePath(String forestName) {
		return FOREST_ROOT + "/" + forestName + "/" + ACTIVE_NODE;
	}

	public void start() {
		curator.start();
		try {
			// The wait's outcome is not checked: on timeout or interrupt, start still builds and
			// starts the cache.
			curator.blockUntilConnected(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// SINGLE_NODE_CACHE watches only the active node, not its children.
		cache = CuratorCache.build(curator, activePath, CuratorCache.Options.SINGLE_NODE_CACHE);
		cache.listenable().addListener(CuratorCacheListener.builder().forCreatesAndChanges((oldNode, node) -> {
			onData(node.getData());
		}).forDeletes(deleted -> {
			logger.error("{} deleted, keeping the last applied target", activePath);
		}).build());
		cache.start();
		logger.info("Watching {}", activePath);
	}

	private void onData(byte[] data) {
		// Null or zero-length data is skipped with a warning before any parsing.
		if (data == null || data.length == 0) {
			logger.warn("{} has no data yet", activePath);
			return;
		}
		parse(data).filter(this::whitelisted).ifPresent(onTarget);
	}

	private Optional<ActiveTarget> parse(byte[] data) {
		try {
			return Optional.of(ActiveTarget.fromJson(new JsonObject(new String(data, StandardCharsets.UTF_8))));
		} catch (RuntimeException e) {
			logger.error("Invalid active node descriptor at {}: {}", activePath, e.getMessage());
			return Optional.empty();
		}
	}

	private boolean whitelisted(ActiveTarget target) {
		List<String> members = forestMembers();
		// Members that could not be listed refuse the target rather than skip the check.
		if (members == null) {
			logger.error("Refusing {}: the forest members are unknown", target);
			return false;
		}
		// An empty member list accepts any target; otherwise the id without its ixralia- prefix
		// must be a child name, e.g. installation ixralia-foo needs a child named foo.
		if (!members.isEmpty() && !members.contains(target.shortInstallationId())) {
			logger.error("Refusing {}: installation is not a member of the forest (members: {})", target, members);
			return false;
		}
		return true;
	}

	/**
	 * @return null when the members could not be listed
	 */
	private List<String> forestMembers() {
		try {
			// Queried live for each descriptor, so membership changes apply from the next event
			// on.
			return curator.getChildren().forPath(forestPath).stream().filter(child -> !ACTIVE_NODE.equals(child))
					.toList();
		} catch (Exception e) {
			logger.warn("Unable to list forest members under {}: {}", forestPath, e.getMessage());
			return null;
		}
	}

	@Override
	public void close() {
		if (cache != null) {
			cache.close();
		}
		curator.close();
	}
}
