/*
 * Local HTTP server for the ghostover tests: each request path is logged, then answered from the
 * files map, or with a 404 when that path has no file. serveAd builds a full ad chain of VAST
 * wrapper, inline VAST, gomap JSON and .ghostover clip, each pointing to the next by URL on this
 * server. Two mechanisms hold responses back: paths starting with /slow wait on slowRelease, and
 * paths in stalls send half their body once and then wait on the same latch. close counts that
 * latch down before stopping the server so that no handler thread stays blocked.
 */
package com.calrolin.ghostover;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

// Stand-in for the ad server, on loopback: it serves the VAST, gomap and .ghostover files that a test
// makes and records each request. The test JVM resolves pubads.g.doubleclick.net to 127.0.0.1.
final class GhostoverAdServer implements AutoCloseable {
	/**
	 * The start of an iu query parameter placed on the wrapper's inline URL; BDGhostoverTest
	 * reuses it to build its own inline URL.
	 */
	static final String NETWORK = "iu=/21636302741/";

	final List<String> requests = new CopyOnWriteArrayList<>();
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	final CountDownLatch slowRelease = new CountDownLatch(1);
	// Paths answered once with half their body, then nothing more until the server closes
	final Set<String> stalls = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	GhostoverAdServer() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back for every link.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The path is logged before any waiting, so a test can see that a blocked request has
			// arrived.
			requests.add(path);
			if (path.startsWith("/slow")) {
				awaitRelease();
			}
			byte[] body = files.get(path);
			// A length of -1 means no body is sent with the 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			// stalls.remove both tests and consumes the path, so only the first request for it
			// stalls.
			if (body != null && stalls.remove(path)) {
				exchange.getResponseBody().write(body, 0, body.length / 2);
				exchange.getResponseBody().flush();
				// The exchange is left open after half the body and the flush, so the client is
				// left waiting to read the rest.
				awaitRelease();
				return;
			}
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		// A cached pool hands each exchange its own thread, so a blocked /slow or stalled handler
		// does not hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private void awaitRelease() {
		try {
			slowRelease.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	String url(String pathAndQuery) {
		// URLs name the ad server host with this server's port; that host resolves to loopback, so
		// every link in the served files reaches this server.
		return "http://pubads.g.doubleclick.net:" + server.getAddress().getPort() + pathAndQuery;
	}

	void serve(String path, String body) {
		files.put(path, body.getBytes(StandardCharsets.UTF_8));
	}

	// A Wrapper at /wrapper that leads to an InLine at /inline, whose portrait media file has
	// the gomap at gomapPath, and a clip made of four red frames with a call-to-action "buy".
	String serveAd(String gomapPath) throws Exception {
		// The wrapper has its own impression tracker, separate from the inline one, so tests can
		// check that both fire.
		serve("/wrapper", "<VAST version=\"3.0\"><Ad><Wrapper><VASTAdTagURI><![CDATA["
				+ url("/inline?" + NETWORK + "game") + "]]></VASTAdTagURI>"
				+ "<Impression>" + url("/track/wrapper-impression") + "</Impression></Wrapper></Ad></VAST>");
		StringBuilder tracking = new StringBuilder();
		// Six tracking URLs, one for each event name, each at /track/ followed by the event.
		for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "mute"}) {
			tracking.append("<Tracking event=\"").append(event).append("\">").append(url("/track/" + event)).append("</Tracking>");
		}
		// The inline Impression is padded with spaces inside its CDATA; the ad's ClickThrough
		// differs from the "buy" action's, so tests can tell which one a tap opened.
		serve("/inline", "<VAST version=\"3.0\"><Ad><InLine>"
				+ "<Impression><![CDATA[ " + url("/track/impression") + " ]]></Impression>"
				+ "<Creatives><Creative><Linear><TrackingEvents>" + tracking + "</TrackingEvents>"
				+ "<VideoClicks><ClickThrough>https://example.com/landing</ClickThrough>"
				+ "<ClickTracking>" + url("/track/click") + "</ClickTracking></VideoClicks>"
				+ "<MediaFiles><MediaFile width=\"640\" height=\"360\">" + url("/gomap-landscape") + "</MediaFile>"
				+ "<MediaFile width=\"360\" height=\"640\">" + url(gomapPath) + "</MediaFile></MediaFiles>"
				+ "</Linear></Creative></Creatives>"
				+ "<Extensions><Extension type=\"ghostoverAction\"><ActionClick id=\"buy\">"
				+ "<ClickThrough>https://example.com/buy</ClickThrough>"
				+ "<ClickTracking>" + url("/track/buy") + "</ClickTracking></ActionClick></Extension></Extensions>"
				+ "</InLine></Ad></VAST>");
		// Four frames of the card.png test asset and a 2-byte audio track.
		byte[] clip = clip(4, Files.readAllBytes(Paths.get("src/test/assets/img/card.png")), new byte[] {9, 9});
		files.put("/clip.ghostover", clip);
		// The gomap gets the MD5 of these exact clip bytes so the downloaded clip passes its
		// check.
		serve(gomapPath, gomap(md5(clip)).toString());
		return url("/wrapper");
	}

	static String md5(byte[] bytes) throws Exception {
		// MD5 of the bytes as 32 lowercase hex digits.
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
	}

	JSONObject gomap(String md5) throws JSONException {
		// Portrait only: a 320 by 470 frame pointing to /clip.ghostover; tests edit the returned
		// object to change one setting before serving it.
		JSONObject portrait = new JSONObject().put("frame_width", 320).put("frame_height", 470)
				.put("md5sum", md5).put("content_url", url("/clip.ghostover"));
		return new JSONObject().put("ghostover", new JSONObject()
				.put("version", "1").put("show_mute_button", true).put("is_initially_muted", false)
				.put("pause_on_unsupported_rotation", false).put("pause_on_unsupported_rotation_timeout_in_secs", 5)
				.put("supported_orientations", new JSONArray().put("portrait"))
				.put("media_files", new JSONObject().put("portrait", portrait))
				.put("prefetching_waiting_time_before_failure", 3));
	}

	// A .ghostover file: a base64 JSON header up to ';', then each frame and the audio after its boundary and byte count
	static byte[] clip(int frames, byte[] frame, byte[] audio) throws Exception {
		// The header's frame size, fps, duration and call-to-action box are what the parser test
		// reads back; duration equals the frame count.
		JSONObject header = new JSONObject().put("boundary_frame", "--frame--").put("boundary_audio", "--audio--")
				.put("version", "1").put("frame_width", 320).put("frame_height", 470).put("number_of_frames", frames)
				.put("fps", 25).put("orientation", "portrait").put("duration", frames).put("has_audio", true)
				.put("call_to_action", new JSONArray().put(new JSONObject().put("action_id", "buy")
						.put("start_time", 0).put("end_time", frames).put("x", 100).put("y", 100).put("width", 120).put("height", 60)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Base64.getEncoder().encode(header.toString().getBytes(StandardCharsets.UTF_8)));
		out.write(';');
		for (int i = 0; i < frames; i++) {
			// Each frame is the frame boundary, its byte count and ';', then its bytes; a 4-byte
			// frame is written as "--frame--4;" and then the 4 bytes.
			out.write(("--frame--" + frame.length + ";").getBytes(StandardCharsets.US_ASCII));
			out.write(frame);
		}
		out.write(("--audio--" + audio.length + ";").getBytes(StandardCharsets.US_ASCII));
		out.write(audio);
		return out.toByteArray();
	}

	@Override
	public void close() {
		// Releasing the latch first lets any blocked handlers return before stop(0) shuts the
		// server down without waiting.
		slowRelease.countDown();
		server.stop(0);
	}
}
