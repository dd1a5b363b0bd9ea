/*
 * Wraps a java_websocket client whose channel factory records the connected Socket, so options can
 * later be set on its file descriptor through reflection. The socket field is written under this
 * object's monitor when the WebSocketImpl is created and cleared on close. ClientConnection relays
 * events to the owning PokerClient; open, message and error first check, under connectionState,
 * that this instance is still the client's webSocket, so a replaced connection's events are only
 * logged.
 */
package app.websocket;

import android.os.Build;
import android.system.Os;

import app.client.ClientListener;
import app.client.ConnectionListener;
import app.client.PokerClient;
import app.client.WebSocket;
import app.ui.ViewUtils;

import com.dralerix.client.protocol.Message;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectionKey;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Keeps hold of the underlying socket of its WebSocket client so that socket options, including the
 * congestion-control algorithm, can be applied after connecting.
 */
public class SocketBoundWebSocket implements WebSocket
{

	public final WebSocketClient client;
	/**
	 * Null until the single-draft createWebSocket stores the connection's socket, and null again
	 * after onClose.
	 */
	public Socket socket = null;

	public SocketBoundWebSocket(final URI serverUri, final ConnectionListener owner)
	{
		this.client = new ClientConnection(serverUri, owner);
	}

	public void send(final String text)
	{
		// getConnection is null before a connection exists; the text is then dropped silently.
		final WebSocketImpl engine = (WebSocketImpl)client.getConnection();
		if(engine == null)
			return;

		// Checked after the engine, so a null text with no connection returns quietly instead of
		// throwing.
		if(text == null)throw new IllegalArgumentException("Cannot send 'null' data to a WebSocketImpl.");

		// The engine builds the frames before its open check. An engine that is not open throws
		// NotYetConnectedException.
		engine.send(text);
	}

	public void setCongestionControl(final String[] algorithms)
	{
		// Before connecting or after close there is no socket and no value is tried.
		if(socket == null)return;

		// Stops at the first value that could be applied to the socket
		for(final String algorithm : algorithms)
		{
			if(trySetCongestionControl(socket, algorithm))return;
		}
	}

	/** Applies a string socket option through libcore's setsockoptIfreq. */
	private boolean trySetCongestionControl(final Socket socket, final String algorithm)
	{
		// Reaches the FileDescriptor through the Socket.impl and SocketImpl.fd fields, then calls
		// ForwardingOs.setsockoptIfreq on the Libcore os object. Any reflective or native failure
		// lands in the catch and leaves the result false, which sends setCongestionControl on to
		// the next value.
		boolean result = false;
		try
		{
			final Field implField = Class.forName("java.net.Socket").getDeclaredField("impl");
			if(implField == null)return false;
			implField.setAccessible(true);
			final Object impl = implField.get(socket);
			final Field fdField = Class.forName("java.net.SocketImpl").getDeclaredField("fd");
			if(fdField == null)return false;
			fdField.setAccessible(true);
			final FileDescriptor fd = (FileDescriptor)fdField.get(impl);

			final int level = 6;
			final int option = 13;
			final Class<?> libcoreOs = Class.forName("libcore.io.Libcore");
			final Field libcoreOsField = libcoreOs.getDeclaredField("os");
			if(libcoreOsField == null)return false;
			libcoreOsField.setAccessible(true);
			Object osObj = libcoreOsField.get(libcoreOs);
			final Class<?> forwardingOs = Class.forName("libcore.io.ForwardingOs");
			final Method setsockoptIfreq = forwardingOs.getDeclaredMethod("setsockoptIfreq", FileDescriptor.class, int.class, int.class, String.class);
			if(setsockoptIfreq == null)return false;
			setsockoptIfreq.invoke(osObj, fd, level, option, algorithm);
			result = true;
		}
		catch(Exception e)
		{
		}
		return result;
	}


	/** Sets an integer socket option on the socket's file descriptor. */
	public void setSocketOption(final Socket socket, final int level, final int option, final int value)
	{
		// Every failure, including an ErrnoException from Os, is swallowed, so the caller gets no
		// sign whether the option was set.
		try
		{
			final Field implField = Class.forName("java.net.Socket").getDeclaredField("impl");
			if(implField == null)return;
			implField.setAccessible(true);
			final Object impl = implField.get(socket);
			final Field fdField = Class.forName("java.net.SocketImpl").getDeclaredField("fd");
			if(fdField == null)return;
			fdField.setAccessible(true);
			final FileDescriptor fd = (FileDescriptor)fdField.get(impl);

			// From API 26 Os.setsockoptInt is public; older releases go through the same Libcore
			// reflection path as trySetCongestionControl.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				Os.setsockoptInt(fd, level, option, value);
			}
			else
			{
				final Class<?> libcoreOs = Class.forName("libcore.io.Libcore");
				final Field libcoreOsField = libcoreOs.getDeclaredField("os");
				if(libcoreOsField == null)return;
				libcoreOsField.setAccessible(true);
				final Object osObj = libcoreOsField.get(libcoreOs);
				final Class<?> forwardingOs = Class.forName("libcore.io.ForwardingOs");
				final Method setsockoptInt = forwardingOs.getDeclaredMethod("setsockoptInt", FileDescriptor.class, int.class, int.class, int.class);
				if(setsockoptInt != null)
					setsockoptInt.invoke(osObj, fd, level, option, value);
			}
		}
		catch(Exception e)
		{
		}
	}


	/**
	 * WebSocket client that records its socket in the enclosing connection and
	 * reports its events to the owning poker client.
	 */
	public class ClientConnection extends WebSocketClient
	{
		public final ConnectionListener owner;

		public ClientConnection(final URI serverUri, final ConnectionListener owner)
		{
			super(serverUri);
			this.owner = owner;
			// Installed in the constructor, so the factory is already set when the client builds
			// its connection.
			setWebSocketFactory(new WebSocketClientFactory() {
				@Override
				public ByteChannel wrapChannel(final SocketChannel channel, final SelectionKey key, final String scheme, final int port)
				{
					// Returns the key's own channel, so traffic goes over the plain socket channel
					// with no extra layer.
					return (ByteChannel)key.channel();
				}

				@Override
				public WebSocketImpl createWebSocket(
					final WebSocketAdapter base,
					final Draft draft,
					final Socket socket
				)
				{
					// Same monitor as onClose, so a store here and the clear there never
					// interleave.
					synchronized(SocketBoundWebSocket.this)
					{
						SocketBoundWebSocket.this.socket = socket;
					}
					return new WebSocketImpl(ClientConnection.this, draft, socket);
				}

				@Override
				public WebSocketImpl createWebSocket(final WebSocketAdapter base, final List<Draft> drafts, final Socket socket)
				{
					// This overload builds the engine without recording the socket.
					return new WebSocketImpl(ClientConnection.this, drafts, socket);
				}
			});
		}

		@Override
		public void onOpen(final ServerHandshake handshake)
		{
			// owner must be a PokerClient; any other ConnectionListener fails this cast.
			final PokerClient pokerClient = (PokerClient)owner;
			synchronized(pokerClient.connectionState)
			{
				if(SocketBoundWebSocket.this == pokerClient.webSocket)
				{
					pokerClient.logger.debug("Connected to server. Previous state " + PokerClient.connectionStateName(pokerClient.connectionState.getValue()));
					pokerClient.connectionState.setValue(2);
					// The listener is notified while connectionState is still held, and
					// reconnectPending is cleared only after onConnected returns.
					final ClientListener listener = pokerClient.listener;
					if(listener != null)
						listener.onConnected();
					pokerClient.reconnectPending = false;
				}
			}
		}

		@Override
		public void onMessage(final String message)
		{
			final PokerClient pokerClient = (PokerClient)owner;
			try
			{
				// Parsing runs before the lock is taken; an unresolved type throws
				// ClassNotFoundException and the message is dropped without an ack.
				final Message parsed = PokerClient.parseMessage(message);
				synchronized(pokerClient.connectionState)
				{
					final WebSocket current = pokerClient.webSocket;
					// Only the current connection acks each message and posts it to the main
					// thread; a replaced connection's message is logged, not acked or dispatched.
					if(SocketBoundWebSocket.this == current)
					{
						((SocketBoundWebSocket)current).send("{\"type\":\"ack\"}");
						pokerClient.logger.debug(String.format("Got message %s\n", message));
						ViewUtils.dispatcher.postToMainThread(parsed);
					}
					else
					{
						pokerClient.logger.debug(String.format("!!! Received message %s from old connection.\n", message));
					}
				}
			}
			catch(ClassNotFoundException e)
			{
				// Messages whose type cannot be resolved are dropped
			}
		}

		/**
		 * Unlike the other callbacks, onConnectionClosed runs for every close, whether or not this
		 * instance is still current.
		 */
		@Override
		public void onClose(final int code, final String reason, final boolean remote)
		{
			// Clears the socket before notifying the client, so setCongestionControl does nothing on
			// a closed connection.
			synchronized(SocketBoundWebSocket.this)
			{
				SocketBoundWebSocket.this.socket = null;
			}
			((PokerClient)owner).onConnectionClosed(SocketBoundWebSocket.this);
		}

		@Override
		public void onError(final Exception e)
		{
			final PokerClient pokerClient = (PokerClient)owner;
			synchronized(pokerClient.connectionState)
			{
				if(SocketBoundWebSocket.this == pokerClient.webSocket)
				{
					// For example an IOException while the state value is 1 calls
					// onConnectionClosed, while the same exception at state 2 is only logged.
					if(pokerClient.connectionState.getValue() == 1 && (e instanceof ClosedByInterruptException || e instanceof IOException
						|| e instanceof SecurityException || e instanceof UnresolvedAddressException))
					{
						pokerClient.logger.error("Websocket connection error", e);
						pokerClient.onConnectionClosed(SocketBoundWebSocket.this);
					}
					else
					{
						pokerClient.logger.error("Websocket error", e);
					}
				}
				else
				{
					pokerClient.logger.error("Websocket error on old connection", e);
				}
			}
		}
	}
}
