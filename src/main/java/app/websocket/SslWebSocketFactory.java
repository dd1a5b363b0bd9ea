package app.websocket;

import androidx.fragment.app.g_2;

import app.draft.Draft;
import app.engine.OutputBufferState;
import app.wsclient.WebSocketFactory;

import java.net.Socket;

import javax.net.ssl.SSLContext;

public class SslWebSocketFactory extends WebSocketFactory
{

	public final SocketBoundWebSocket client;

	public SslWebSocketFactory(final SocketBoundWebSocket client, final SSLContext sslContext)
	{
		super(sslContext);
		this.client = client;
	}

	@Override
	public g_2 createTransport(
		final g_2 base,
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
		return new OutputBufferState(base, draft, socket);
	}
}
