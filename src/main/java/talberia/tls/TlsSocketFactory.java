/*
 * Makes the TLS sockets that HttpClient connects for an https scheme. Sockets made fresh and
 * sockets layered over an existing connection both pass through verifyHost before they are
 * returned, so host-name checking is on before any handshake. connectSocket is the one path that
 * connects: it optionally binds, then connects and sets the read timeout from the HttpParams.
 */
package talberia.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

// Socket factory of the "https" Scheme: the platform's TLS sockets, connected with the timeouts in
// the HttpParams; the peer's host name is checked against its certificate.
@SuppressWarnings("deprecation")
public class TlsSocketFactory implements LayeredSocketFactory {
	/**
	 * The platform's default factory, with the default trust store and protocols, shared by every
	 * socket this object makes.
	 */
	private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	public Socket createSocket() throws IOException {
		return verifyHost((SSLSocket) this.factory.createSocket());
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket; host is the name the certificate is checked
		// against, and autoClose decides whether closing the TLS socket also closes the one
		// beneath it.
		return verifyHost((SSLSocket) this.factory.createSocket(socket, host, port, autoClose));
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		Socket socket = (sock != null) ? sock : createSocket();

		// Binds only when a local address or port is asked for; a negative port becomes 0, so the
		// system picks one.
		if ((localAddress != null) || (localPort > 0)) {
			socket.bind(new InetSocketAddress(localAddress, (localPort < 0) ? 0 : localPort));
		}

		try {
			socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		} catch (SocketTimeoutException e) {
			// Rethrown as HttpClient's own timeout type, which callers can tell apart from a read
			// timeout.
			throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
		}

		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return socket;
	}

	public boolean isSecure(Socket sock) {
		return (sock instanceof SSLSocket);
	}

	private static SSLSocket verifyHost(SSLSocket socket) {
		SSLParameters sslParams = socket.getSSLParameters();
		// Without this, an SSLSocket checks only the certificate chain; "HTTPS" makes the
		// handshake also match the host name and fail on a mismatch.
		sslParams.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(sslParams);
		return socket;
	}
}
