/*
 * Implements HaproxyRuntime over a Unix domain socket, opening a fresh connection for each
 * command. Each connection sends exactly one command.
 */
package net.ixralia.crp.agent.haproxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnixSocketHaproxyRuntime implements HaproxyRuntime {

	private static final Logger logger = LoggerFactory.getLogger(UnixSocketHaproxyRuntime.class);

	private final Path socket;

	public UnixSocketHaproxyRuntime(Path socket) {
		this.socket = socket;
	}

	/** Sends one newline-terminated command and returns the whole response. */
	@Override
	public String send(String command) {
		try (SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX)) {
			channel.connect(UnixDomainSocketAddress.of(socket));
			ByteBuffer request = ByteBuffer.wrap((command + "\n").getBytes(StandardCharsets.UTF_8));
			// A single write may send only part of the buffer, so the loop continues until all
			// bytes are sent.
			while (request.hasRemaining()) {
				channel.write(request);
			}
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			ByteBuffer buffer = ByteBuffer.allocate(8192);
			// The loop reads until end of stream, so send returns only after the other side closes
			// the connection.
			while (channel.read(buffer) >= 0) {
				buffer.flip();
				// flip() sets limit to the bytes just read, so only those are copied. clear() then
				// makes the buffer ready for the next read.
				response.write(buffer.array(), 0, buffer.limit());
				buffer.clear();
			}
			String text = response.toString(StandardCharsets.UTF_8);
			logger.debug("haproxy> {} => {}", command, text.strip());
			return text;
		} catch (IOException e) {
			// Failures are rethrown unchecked, with the socket path and command in the message.
			// HaproxyCommands.uptimeSeconds turns this exception into an empty result.
			throw new UncheckedIOException("haproxy runtime command failed on " + socket + ": " + command, e);
		}
	}
}
