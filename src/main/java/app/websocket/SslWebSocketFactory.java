package app.websocket;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.java_websocket.SSLSocketChannel2;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.drafts.Draft;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

public class SslWebSocketFactory extends DefaultSSLWebSocketClientFactory
{

	public final SocketBoundWebSocket client;

	public SslWebSocketFactory(final SocketBoundWebSocket client, final SSLContext sslContext)
	{
		super(sslContext);
		this.client = client;
	}

	@Override
	public WebSocketImpl createWebSocket(
		final WebSocketAdapter base,
		final Draft draft,
		final Socket socket
	)
	{
		// Publishes the socket under the client's monitor, the same lock that ClientConnection
		// uses when it sets and clears this field.
		synchronized(client)
		{
			client.socket = socket;
		}
		return new WebSocketImpl(base, draft, socket);
	}

	@Override
	public ByteChannel wrapChannel(final SocketChannel channel, final SelectionKey key, final String host, final int port) throws IOException
	{
		// The connection is made with the client's first factory, so the socket is published here,
		// when this factory wraps the connected channel.
		synchronized(client)
		{
			client.socket = channel.socket();
		}
		final SSLEngine engine = sslcontext.createSSLEngine(host, port);
		engine.setUseClientMode(true);
		return new SSLSocketChannel2(channel, engine, exec, key)
		{
			// A closed engine reads nothing more from what is left in the buffer, so the client's
			// read loop would spin on it forever; once the channel is closed there is nothing to read.
			@Override
			public boolean isNeedRead()
			{
				return isOpen() && super.isNeedRead();
			}

			// Only the read thread drives the handshake: were the write thread to finish it, its
			// createBuffers would reset inCrypt under the read thread's socket read, which then fails
			// with BufferOverflowException and drops the connection. Each handshake step holds this
			// monitor, so the write thread waits on it and writes nothing until the handshake is done.
			// A channel closed before then is written to as before, which fails and ends the thread.
			@Override
			public int write(final ByteBuffer src) throws IOException
			{
				synchronized(this)
				{
					final HandshakeStatus status = engineResult.getHandshakeStatus();
					if(isOpen() && status != HandshakeStatus.FINISHED && status != HandshakeStatus.NOT_HANDSHAKING)
						return 0;
				}
				return super.write(src);
			}
		};
	}
}
