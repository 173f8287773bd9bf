/*
 * Produces HAProxy configuration text by replacing ${key} placeholders in a template with values
 * derived from AgentSettings. template() picks the override file when it is configured and is a
 * regular file, otherwise the bundled resource. render() substitutes every non-comment line.
 * writeIfChanged() compares the result with the current config file and writes it only when it
 * differs, reporting through its return value whether a write happened. extractBundledFiles()
 * copies the bundled 503 page and template into stateDir.
 */
package net.ixralia.crp.agent.haproxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixralia.crp.agent.config.AgentSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the ${...} placeholders of the HAProxy configuration template. The
 * template is either the configured override or the bundled one; the bundled
 * template (as haproxy.cfg.template.origin) and 503-retry.http can be extracted
 * into the state dir.
 */
public class HaproxyConfigRenderer {

	private static final Logger logger = LoggerFactory.getLogger(HaproxyConfigRenderer.class);

	private static final String BUNDLED_TEMPLATE = "resources/haproxy.cfg.template";
	private static final String BUNDLED_ERROR_503 = "resources/503-retry.http";
	/**
	 * Only lowercase letters, underscores and dots form a key, so text such as ${Foo} or ${a-b} is
	 * not matched and stays in the output verbatim.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([a-z_.]+)}");

	private final AgentSettings settings;

	public HaproxyConfigRenderer(AgentSettings settings) {
		this.settings = settings;
	}

	private Map<String, String> placeholders() {
		Map<String, String> values = new LinkedHashMap<>();
		values.put("tls.certificate", settings.tlsCertificate().toString());
		// Option values carry their own leading space, or are empty. A template fragment like
		// "bind :443${front.accept_proxy}" therefore renders as "bind :443 accept-proxy" or just
		// "bind :443".
		values.put("front.accept_proxy", settings.frontAcceptProxy() ? " accept-proxy" : "");
		values.put("https.send_proxy", settings.proxyProtocolHttps() ? " send-proxy-v2" : "");
		values.put("mail.send_proxy", settings.proxyProtocolMail() ? " send-proxy-v2" : "");
		values.put("haproxy.socket", settings.haproxySocket().toString());
		values.put("state.dir", settings.stateDir().toString());
		values.put("flags.map", settings.flagsMap().toString());
		values.put("errors.retry", settings.retryErrorFile().toString());
		values.put("admin.port", String.valueOf(settings.adminPort()));
		return values;
	}

	/** Extracts the template reference and auxiliary files into the state dir. */
	public void extractBundledFiles() {
		// The 503 page is written first; if that write fails, the exception stops the template
		// copy as well.
		writeResource(BUNDLED_ERROR_503, settings.retryErrorFile());
		writeResource(BUNDLED_TEMPLATE, settings.templateReference());
	}

	private static void writeResource(String resource, Path target) {
		try {
			// The state directory may not exist yet. writeString then replaces any previous copy.
			Files.createDirectories(target.getParent());
			Files.writeString(target, readResource(resource), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Renders the (possibly overridden) template with the current settings. */
	public String render() {
		return render(template());
	}

	/** Renders any template text with the current settings. */
	public String render(String template) {
		Map<String, String> values = placeholders();
		StringBuilder rendered = new StringBuilder();
		// Every output line ends with '\n', even when the template has no final newline. lines()
		// also splits on \r\n, so CRLF templates come out with LF endings.
		template.lines().forEach(line -> rendered.append(isComment(line) ? line : substitute(line, values)).append('\n'));
		return rendered.toString();
	}

	/** Commented template lines are kept as they are, without substitution. */
	private static boolean isComment(String line) {
		// Indented comments count as comments too, so placeholders inside them, including unknown
		// ones, are neither rendered nor rejected.
		return line.stripLeading().startsWith("#");
	}

	private static String substitute(String line, Map<String, String> values) {
		Matcher matcher = PLACEHOLDER.matcher(line);
		StringBuilder out = new StringBuilder();
		while (matcher.find()) {
			String key = matcher.group(1);
			String value = values.get(key);
			if (value == null) {
				// An unknown key aborts the whole render instead of leaving a raw placeholder in
				// the configuration.
				throw new IllegalArgumentException("Unknown placeholder ${" + key + "} in haproxy template");
			}
			// quoteReplacement makes any '$' or '\' in a value, such as in a path, literal instead
			// of a group reference.
			matcher.appendReplacement(out, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	/** Writes the rendered configuration; returns true when the file was (re)written. */
	public boolean writeIfChanged() {
		String rendered = render();
		Path target = settings.haproxyConfig();
		try {
			// Exact text comparison with the rendered output. Any difference, including line
			// endings, triggers a full rewrite, which is not atomic.
			if (Files.exists(target) && Files.readString(target, StandardCharsets.UTF_8).equals(rendered)) {
				return false;
			}
			Files.createDirectories(target.getParent());
			Files.writeString(target, rendered, StandardCharsets.UTF_8);
			logger.info("HAProxy configuration written to {}", target);
			return true;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private String template() {
		// A configured override that is not a regular file is silently ignored, and the bundled
		// template is used instead.
		Optional<Path> override = settings.haproxyTemplate().filter(Files::isRegularFile);
		if (override.isEmpty()) {
			return readResource(BUNDLED_TEMPLATE);
		}
		logger.info("Using HAProxy template {}", override.get());
		try {
			return Files.readString(override.get(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String readResource(String name) {
		try (InputStream in = HaproxyConfigRenderer.class.getClassLoader().getResourceAsStream(name)) {
			// getResourceAsStream returns null when the resource is absent from the classpath.
			if (in == null) {
				throw new IllegalStateException("Bundled resource " + name + " is missing");
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
