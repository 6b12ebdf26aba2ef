/*
 * Serves one connection: run reads the request line and header lines with readLine, routes each
 * header through setHeader (and Range through setRange) into Request setters, reads the body with
 * readBody, then calls Request.answer with the socket's output stream. The finally block releases
 * the Request's resources and closes the socket on every path, so a keep-alive header does not
 * keep this handler reading further requests.
 */
package net.drataro.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mk.app.service.dlna.services.DLNAParam;

/**
 * Reads one HTTP request off an accepted socket (request line, headers, body by Content-Length),
 * hands what its headers carry to a Request, lets it answer on the socket and closes the socket.
 */
public class RequestHandler implements Runnable {
	private static final String TAG = "RequestHandler";
	private static final String UUID_PREFIX = "uuid:";
	private static final String SECOND_PREFIX = "second-";
	/** The methods Request answers; it answers any other with its 405 line, *_POST with its own. */
	private static final List<String> SERVED_METHODS = Arrays.asList("GET", "HEAD", "POST", "SUBSCRIBE", "UNSUBSCRIBE");

	private final Socket mSocket;

	public RequestHandler(Socket socket) {
		mSocket = socket;
	}

	@Override
	public void run() {
		Request request = null;
		try {
			InputStream in = new BufferedInputStream(mSocket.getInputStream());
			String line = readLine(in);
			// A stream that ends before any byte gives null, and a one-word line gives one part;
			// both close the socket with no answer. "GET /a HTTP/1.1" splits into GET, /a,
			// HTTP/1.1.
			String[] requestLine = line == null ? new String[0] : line.split(" ");
			if (requestLine.length < 2) {
				Log.w(TAG, "no request line: " + line);
				return;
			}
			// Request compares paths without their leading '/'
			String path = requestLine[1].startsWith("/") ? requestLine[1].substring(1) : requestLine[1];
			request = new Request(requestLine[0], path);
			// An unlisted method is still read to the end and answered, only with the 405 code
			// set: "FOO" gets 405, "FOO_POST" does not.
			if (!SERVED_METHODS.contains(requestLine[0]) && !requestLine[0].endsWith("_POST")) {
				request.setErrorCode(405);
			}
			// A request line with no version counts as not HTTP/1.0.
			request.setHttp10(requestLine.length > 2 && requestLine[2].equalsIgnoreCase("HTTP/1.0"));

			int contentLength = 0;
			// Headers end at the first empty line or at the end of the stream.
			while ((line = readLine(in)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				// Lines with no colon, or with nothing before it, are skipped.
				if (colon <= 0) {
					continue;
				}
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				// Names match case-insensitively; Locale.US keeps lowercasing independent of the
				// device locale.
				String key = name.toLowerCase(Locale.US);
				if (key.equals("content-length")) {
					// A non-numeric length throws NumberFormatException, caught below as a
					// RuntimeException, so the socket closes with no answer.
					contentLength = Integer.parseInt(value);
				} else {
					setHeader(request, key, value, name + ": " + value);
				}
			}
			if (contentLength > 0) {
				request.setTextContent(readBody(in, contentLength));
			}
			request.answer(mSocket.getOutputStream());
		} catch (IOException e) {
			Log.w(TAG, "request failed: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "request failed", e);
		} finally {
			if (request != null) {
				request.ReleaseResource();
			}
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void setHeader(Request request, String key, String value, String headerLine) {
		if (key.equals("host")) {
			request.setHost(value);
		} else if (key.equals("soapaction")) {
			request.setSoapaction(value);
		} else if (key.equals("range")) {
			setRange(request, value);
		} else if (key.equals("transfermode.dlna.org")) {
			// Request sends the mode back as a header line of its own
			request.setTransferMode(headerLine);
		} else if (key.equals("getcontentfeatures.dlna.org")) {
			// Only the value "1" gives 1; any other value gives -1.
			request.setContentFeatures(value.equals("1") ? 1 : -1);
		} else if (key.equals("timeseekrange.dlna.org")) {
			request.setTimeseek(true);
		} else if (key.equals("playspeed.dlna.org")) {
			request.setPlaySpeed(true);
		} else if (key.equals("realtimeinfo.dlna.org")) {
			request.setRealTime(true);
		} else if (key.equals("callback")) {
			int start = value.indexOf('<');
			int end = value.indexOf('>', start + 1);
			if (start >= 0 && end > start) {
				request.setCallback(value.substring(start + 1, end));
			}
		} else if (key.equals("nt")) {
			request.setNT(value);
		} else if (key.equals("sid")) {
			// "uuid:abc" and "UUID:abc" both give "abc"; a value without the prefix is kept whole.
			request.setSID(value.regionMatches(true, 0, UUID_PREFIX, 0, UUID_PREFIX.length())
					? value.substring(UUID_PREFIX.length()) : value);
		} else if (key.equals("timeout")) {
			String seconds = value.toLowerCase(Locale.US);
			// "Second-1800" gives 1800 and "Second-infinite" gives -1; a value without the prefix
			// is ignored, and a non-number after it throws.
			if (seconds.startsWith(SECOND_PREFIX)) {
				seconds = seconds.substring(SECOND_PREFIX.length());
				request.setTimeout(seconds.equals("infinite") ? -1 : Integer.parseInt(seconds));
			}
		} else if (key.equals("expect")) {
			request.setExpect(value);
		} else if (key.equals("user-agent")) {
			String agent = value.toUpperCase(Locale.US);
			// The PS3 test comes first, so an agent naming both PS3 and Xbox is taken as PS3.
			if (agent.contains("PLAYSTATION 3") || agent.contains("PS3")) {
				request.setMediaRenderer(DLNAParam.PS3);
			} else if (agent.contains("XBOX")) {
				request.setMediaRenderer(DLNAParam.XBOX);
			}
		} else if (key.equals("accept-language")) {
			request.setLang(true);
		} else if (key.equals("connection")) {
			request.setKeepAlive(value.equalsIgnoreCase("keep-alive"));
		}
	}

	/**
	 * bytes=a-b sets both ends; bytes=a- leaves the high end at -1, up to the end of the resource.
	 */
	private void setRange(Request request, String value) {
		String spec = value.trim();
		if (!spec.toLowerCase(Locale.US).startsWith("bytes=")) {
			return;
		}
		spec = spec.substring("bytes=".length());
		int dash = spec.indexOf('-');
		// No dash, or nothing before it, is ignored, so a suffix range such as "bytes=-500" sets
		// nothing; "bytes=100-199" sets 100 and 199.
		if (dash <= 0) {
			return;
		}
		request.setLowRange(Long.parseLong(spec.substring(0, dash).trim()));
		String high = spec.substring(dash + 1).trim();
		request.setHighRange(high.length() == 0 ? -1 : Long.parseLong(high));
	}

	private String readBody(InputStream in, int length) throws IOException {
		byte[] body = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(body, read, length - read);
			// If the stream ends early, only the bytes read so far are decoded.
			if (n < 0) {
				break;
			}
			read += n;
		}
		return new String(body, 0, read, "UTF-8");
	}

	/**
	 * One line without its CR LF, or null at the end of the stream.
	 */
	private String readLine(InputStream in) throws IOException {
		// Bytes are gathered first and decoded together, so a UTF-8 character spanning several
		// bytes stays whole.
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				break;
			}
			// A CR is dropped wherever it appears, so a bare LF also ends a line.
			if (c != '\r') {
				line.write(c);
			}
		}
		// A last line with no LF is still returned; null comes only when nothing was read.
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return line.toString("UTF-8");
	}
}
