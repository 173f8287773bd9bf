/*
 * Checks how HaproxyConfigRenderer produces haproxy.cfg from a template, filling placeholders from
 * the agent's settings. The configured template is used when it exists and the bundled one
 * otherwise. The result is written only when it differs from the file on disk, and a placeholder
 * with no setting fails outside comment lines.
 */
package net.ixralia.crp.agent.haproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.ixralia.crp.agent.config.AgentSettings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HaproxyConfigRendererTest {

	@TempDir
	Path dir;

	@Test
	void configuredTemplateIsRenderedAndWrittenOnlyWhenChanged() throws IOException {
		// The unknown placeholder sits in a comment and stays; front.accept_proxy renders empty
		// under these settings.
		Path template = Files.writeString(dir.resolve("custom.template"),
				"# ${not.a.setting} stays\n\tstats socket ${haproxy.socket}${front.accept_proxy}");
		HaproxyConfigRenderer renderer = new HaproxyConfigRenderer(settings(template));

		assertTrue(renderer.writeIfChanged());
		// The socket path contains "a$1", which must come out literally; a newline is added at the
		// end.
		assertEquals("# ${not.a.setting} stays\n\tstats socket " + dir.resolve("a$1.sock") + "\n",
				Files.readString(dir.resolve("haproxy.cfg")));
		// Same content as on disk, so nothing is written.
		assertFalse(renderer.writeIfChanged());
	}

	@Test
	void bundledTemplateIsUsedWhenTheConfiguredOneIsAbsentAndUnknownKeysFail() {
		// This template path does not exist, so the bundled one is used.
		HaproxyConfigRenderer renderer = new HaproxyConfigRenderer(settings(dir.resolve("absent.template")));

		String rendered = renderer.render();
		assertTrue(rendered.contains("map(" + dir.resolve("flags.map") + ",0)"));
		// Every placeholder outside comments was filled.
		assertFalse(rendered.lines().filter(line -> !line.strip().startsWith("#")).anyMatch(line -> line.contains("${")));
		// An unknown key on a non-comment line throws.
		assertThrows(IllegalArgumentException.class, () -> renderer.render("bind :${admin.ports}\n"));
	}

	private AgentSettings settings(Path template) {
		return AgentSettings.from(ConfigFactory.parseMap(Map.of("crp.state.dir", dir.toString(), "crp.haproxy.config",
				dir.resolve("haproxy.cfg").toString(), "crp.haproxy.socket", dir.resolve("a$1.sock").toString(),
				"crp.haproxy.template", template.toString()))
				.withFallback(ConfigFactory.parseResources("resources/reference.conf")).resolve());
	}
}
