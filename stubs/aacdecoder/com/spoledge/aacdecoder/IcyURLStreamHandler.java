/*
 * Stand-in for the aacdecoder library's IcyURLStreamHandler, which no registry serves: the handler of
 * icy:// addresses. The connection is a plain socket: it sends a GET with the request properties
 * (Icy-MetaData: 1 from MultiPlayer), takes a Shoutcast "ICY 200 OK" status line as well as
 * "HTTP/1.x 200", keeps the response headers (names in lower case) and hands on the body.
 */
package com.spoledge.aacdecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IcyURLStreamHandler extends URLStreamHandler {

	@Override
	protected URLConnection openConnection(URL url) {
		return new IcyURLConnection(url);
	}

	private static class IcyURLConnection extends URLConnection {
		private final Map<String, List<String>> zaglavlja = new LinkedHashMap<>();
		private InputStream ulaz;

		IcyURLConnection(URL url) {
			super(url);
		}

		@Override
		public synchronized void connect() throws IOException {
			if (connected) return;
			Socket socket = new Socket(url.getHost(), url.getPort() < 0 ? 80 : url.getPort());
			socket.setSoTimeout(getReadTimeout());
			StringBuilder zahtev = new StringBuilder("GET " + (url.getFile().isEmpty() ? "/" : url.getFile())
					+ " HTTP/1.0\r\nHost: " + url.getHost() + "\r\n");
			for (Map.Entry<String, List<String>> e : getRequestProperties().entrySet())
				zahtev.append(e.getKey()).append(": ").append(e.getValue().get(0)).append("\r\n");
			OutputStream izlaz = socket.getOutputStream();
			izlaz.write(zahtev.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			izlaz.flush();
			ulaz = new BufferedInputStream(socket.getInputStream());
			String status = linija();
			if (!status.matches("(ICY|HTTP/1\\.[01]) 200( .*)?")) {
				socket.close();
				throw new IOException("Stream refused: " + status);
			}
			for (String l = linija(); !l.isEmpty(); l = linija()) {
				int i = l.indexOf(':');
				if (i > 0) zaglavlja.put(l.substring(0, i).trim().toLowerCase(), Collections.singletonList(l.substring(i + 1).trim()));
			}
			connected = true;
		}

		private String linija() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int c = ulaz.read(); c != '\n'; c = ulaz.read()) {
				if (c < 0) throw new IOException("Stream ended in its headers");
				if (c != '\r') b.write(c);
			}
			return b.toString(StandardCharsets.ISO_8859_1);
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			return ulaz;
		}

		@Override
		public String getHeaderField(String name) {
			List<String> v = zaglavlja.get(name.toLowerCase());
			return v == null ? null : v.get(0);
		}

		@Override
		public Map<String, List<String>> getHeaderFields() {
			return zaglavlja;
		}
	}
}
