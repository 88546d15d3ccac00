/*
 * Stand-in for a radio station's stream server (Shoutcast style), for the tests and tries: on a free
 * port of 127.0.0.1 it answers "ICY 200 OK" with icy-name, icy-genre, icy-url and icy-metaint, then
 * streams the test data ton.aac (ADTS AAC) over and over at about its own pace, with a StreamTitle and
 * StreamUrl block after every METAINT bytes. A silent one answers the same but sends no sound.
 */
package radioserver;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class RadioServer implements Closeable {
	public static final String IME = "Test radio";
	public static final String NASLOV = "Pesma za test";
	public static final int METAINT = 4000;
	/** How long ton.aac plays. */
	private static final long TRAJANJE_MS = 3000;
	private final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
	private final byte[] zvuk;

	public RadioServer(boolean saZvukom) throws IOException {
		if (saZvukom) {
			try (InputStream in = RadioServer.class.getResourceAsStream("/ton.aac")) {
				zvuk = in.readAllBytes();
			}
		} else zvuk = null;
		Thread nit = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					new Thread(() -> strimuj(s)).start();
				}
			} catch (IOException e) {
			}
		});
		nit.setDaemon(true);
		nit.start();
	}

	public String adresa() {
		return "icy://127.0.0.1:" + server.getLocalPort() + "/radio";
	}

	private void strimuj(Socket s) {
		try (s) {
			InputStream in = s.getInputStream();
			for (int kraj = 0, c; kraj < 4; kraj = c == "\r\n\r\n".charAt(kraj) ? kraj + 1 : 0)
				if ((c = in.read()) < 0) return;
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			out.write(("ICY 200 OK\r\nicy-name: " + IME + "\r\nicy-genre: Romantic\r\nicy-url: http://127.0.0.1/\r\nicy-metaint: "
					+ METAINT + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			if (zvuk == null) in.read();
			byte[] meta = ("StreamTitle='" + NASLOV + "';StreamUrl='http://127.0.0.1/';").getBytes(StandardCharsets.UTF_8);
			meta = Arrays.copyOf(meta, (meta.length + 15) / 16 * 16);
			for (int i = 0; zvuk != null; i = (i + METAINT) % zvuk.length) {
				for (int j = 0; j < METAINT; j++) out.write(zvuk[(i + j) % zvuk.length]);
				out.write(meta.length / 16);
				out.write(meta);
				out.flush();
				Thread.sleep(METAINT * TRAJANJE_MS / zvuk.length);
			}
		} catch (IOException | InterruptedException e) {
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
