/*
 * Stand-in for the app's server, which can't be had: a small HTTP server on a localhost port that
 * answers every request the app makes (ROM list and detail, device info, recovery plan and image,
 * reports, version check, feedback, thumbnails, screenshots, ROM zips, the update apk) from the
 * plain-text files in stubs/server/data, in the tag/length/value records the app parses.
 * Run: java stubs/server/StubServer.java 54780   (from the project root)
 * Tests call StubServer.ensureRunning(54780). Each request, report and feedback is appended to the
 * file named by the system property stub.server.log (default target/stub-server.log).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
	private static final byte[] KEY = "UmWalkingAssist!".getBytes(StandardCharsets.UTF_8);
	private static final String APP_ID = "APP_ID_PLACEHOLDER";
	/** The device parameters ParameterList adds to every request; left out of the log lines. */
	private static final List<String> DEVICE_KEYS = List.of("imei", "pf", "md", "mf", "sw", "sh", "ttp",
			"imsi", "op", "cc", "nt", "aid", "rbd", "ver", "rnd", "cert");
	private static HttpServer started;

	private final int port;
	private final File data;
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	StubServer(int port, File data) {
		this.port = port;
		this.data = data;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 54780;
		start(port);
		System.out.println("stub server on http://localhost:" + port + "/, log " + logFile());
	}

	/** Starts the server once per JVM on daemon threads; a port already bound is left alone. */
	public static synchronized void ensureRunning(int port) {
		if (started != null) {
			return;
		}
		final Throwable[] failure = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				started = start(port);
			} catch (BindException e) {
				// started by an earlier class loader of this JVM
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		t.setDaemon(true); // the server's threads inherit it
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null) {
			throw new IllegalStateException(failure[0]);
		}
	}

	private static HttpServer start(int port) throws IOException {
		StubServer stub = new StubServer(port, new File(System.getProperty("stub.server.data", "stubs/server/data")));
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 16);
		http.createContext("/", stub::handle);
		http.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		return http;
	}

	private static File logFile() {
		return new File(System.getProperty("stub.server.log", "target/stub-server.log"));
	}

	static synchronized void log(String line) {
		File f = logFile();
		if (f.getAbsoluteFile().getParentFile() != null) {
			f.getAbsoluteFile().getParentFile().mkdirs();
		}
		try (Writer w = new FileWriter(f, StandardCharsets.UTF_8, true)) {
			w.write(line + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/report.axd")) {
				report(ex);
				return;
			}
			if (path.startsWith("/Service/")) {
				Map<String, String> args = args(ex.getRequestURI().getRawQuery());
				log("request " + path + " " + own(args));
				service(ex, path.substring("/Service/".length()), args);
				return;
			}
			log("request " + path);
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (path.startsWith("/img/") && name.endsWith(".png")) {
				send(ex, 200, png(name), "image/png");
			} else if (path.startsWith("/rom/") && name.matches("rom-\\d+\\.zip") && rom(name.replaceAll("\\D", "")) != null) {
				sendFile(ex, files.computeIfAbsent(name, n -> romZip(rom(n.replaceAll("\\D", "")))), "application/zip");
			} else if (path.startsWith("/apk/") && name.equals(version()[1])) {
				sendFile(ex, files.computeIfAbsent(name, n -> bytes(n, 4096)), "application/vnd.android.package-archive");
			} else {
				send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		} finally {
			ex.close();
		}
	}

	private void service(HttpExchange ex, String name, Map<String, String> a) throws IOException {
		Records r = new Records();
		if (name.equals("GetRomList.aspx")) {
			List<String[]> roms = roms(a.get("dev"));
			int size = Math.max(1, parseInt(a.get("pageSize"), 30));
			int page = Math.max(1, parseInt(a.get("pageNumber"), 1));
			r.i(0).i(roms.size()).s(roms.isEmpty() ? "no rom" : "ok").i(page);
			for (int i = (page - 1) * size; i < Math.min(roms.size(), page * size); i++) {
				String[] rom = roms.get(i);
				Records item = new Records().i(Integer.parseInt(rom[1])).s(url("img/thumb_" + rom[1] + ".png")).s(rom[2])
						.s(rom[3]).s(rom[4]).s(url("rom/rom-" + rom[1] + ".zip")).s(rom[9]);
				r.b(item.bytes());
			}
		} else if (name.equals("GetRomInfo.aspx")) {
			String[] rom = rom(a.get("rid"));
			if (rom == null) {
				r.i(1).s("rid=" + a.get("rid") + " not found").s("").s("0").s("").s("").s("").s("").i(0).s("").s("");
				for (int i = 0; i < 7; i++) {
					r.s("");
				}
			} else {
				String[] dev = device(rom[0]);
				r.i(0).s("rid=" + rom[1]).s(rom[2]).s(rom[4]).s(rom[7]).s(rom[3]).s(dev == null ? "" : dev[1])
						.s(dev == null ? rom[0] : dev[3]).i(Integer.parseInt(rom[8])).s(rom[5]).s(rom[6]);
				int shots = Integer.parseInt(rom[10]);
				for (int i = 1; i <= 7; i++) {
					r.s(i <= shots ? url("img/shot_" + rom[1] + "_" + i + ".png") : url("img/"));
				}
			}
		} else if (name.equals("GetDeviceInfo.aspx")) {
			String[] dev = device(a.get("dev"));
			if (dev == null) {
				r.i(1).s("unknown device").s("").s("").s(String.valueOf(a.get("dev"))).s("");
			} else {
				r.i(0).s("ok").s(dev[1]).s(dev[3]).s(dev[0]).s(dev[2]);
			}
		} else if (name.equals("GetRecoveryInfo.aspx")) {
			String[] p = find("recovery.txt", 0, a.get("dev"));
			if (p == null) {
				r.i(1).s("暂不支持该机型").s("").s("").s("").i(0).i(0);
			} else {
				r.i(Integer.parseInt(p[1])).s(p[2]).s(p[3]).s(p[4]).s(p[5]).i(Integer.parseInt(p[6])).i(Integer.parseInt(p[7]));
			}
		} else if (name.equals("GetRecovery.aspx")) {
			String img = a.get("url");
			if (img == null || img.isEmpty() || find("recovery.txt", 5, img) == null) {
				send(ex, 404, "no such recovery".getBytes(StandardCharsets.UTF_8), "text/plain");
			} else {
				sendFile(ex, files.computeIfAbsent(img, n -> bytes(n, 64 * 1024)), "application/octet-stream");
			}
			return;
		} else if (name.equals("GetVersion.aspx")) {
			String[] v = version();
			r.i(0).s(v[0]).s(url("apk/" + v[1])).s(v[2].replace("\\n", "\n"));
		} else if (name.equals("Feedback.aspx")) {
			String content = a.get("content") == null ? "" : URLDecoder.decode(a.get("content"), StandardCharsets.UTF_8);
			if (content.isEmpty()) {
				r.i(1).s("内容为空");
			} else {
				log("feedback content=" + content.replace('\n', ' ') + " contact=" + a.get("contact"));
				r.i(0).s("ok");
			}
		} else {
			send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
			return;
		}
		send(ex, 200, r.bytes(), "application/octet-stream");
	}

	/** report.axd: tag 3 params (URL-encoded), 4 rnd, 5 signature, 0x101 the nested action records. */
	private void report(HttpExchange ex) throws IOException {
		ByteBuffer bf = ByteBuffer.wrap(ex.getRequestBody().readAllBytes());
		String params = "", rnd = "", sign = "";
		int what = -1, tools = 0;
		while (bf.remaining() >= 8) {
			int tag = bf.getInt();
			byte[] v = new byte[bf.getInt()];
			bf.get(v);
			if (tag == 3) {
				params = URLDecoder.decode(new String(v, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
			} else if (tag == 4) {
				rnd = new String(v, StandardCharsets.UTF_8);
			} else if (tag == 5) {
				sign = new String(v, StandardCharsets.UTF_8);
			} else if (tag == 0x101) {
				ByteBuffer in = ByteBuffer.wrap(v);
				while (in.remaining() >= 8) {
					int t = in.getInt();
					byte[] w = new byte[in.getInt()];
					in.get(w);
					if (t == 65793) {
						what = ByteBuffer.wrap(w).getInt();
					} else if (t == 65795) {
						tools = ByteBuffer.wrap(w).getInt();
					}
				}
			}
		}
		boolean ok = sign.equals(md5(md5(APP_ID + rnd)));
		log((ok ? "report" : "report refused (bad signature)") + " what=" + what + " tools=" + tools + " params="
				+ own(parse(params)));
		send(ex, 200, new Records().i(ok ? 0 : 1).s(ok ? "ok" : "bad signature").bytes(), "application/octet-stream");
	}

	// ---- data files ----

	private List<String[]> lines(String file) {
		List<String[]> out = new ArrayList<String[]>();
		try {
			for (String line : Files.readAllLines(new File(data, file).toPath(), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					out.add(line.split("\\|", -1));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("data file " + file, e);
		}
		return out;
	}

	private String[] find(String file, int column, String value) {
		for (String[] l : lines(file)) {
			if (l[column].equals(value)) {
				return l;
			}
		}
		return null;
	}

	private String[] device(String code) {
		return find("devices.txt", 0, code);
	}

	private List<String[]> roms(String dev) {
		List<String[]> out = new ArrayList<String[]>();
		for (String[] l : lines("roms.txt")) {
			if (l[0].equals(dev)) {
				out.add(l);
			}
		}
		return out;
	}

	private String[] rom(String id) {
		return find("roms.txt", 1, id);
	}

	private String[] version() {
		return lines("version.txt").get(0);
	}

	private String url(String path) {
		return "http://localhost:" + port + "/" + path;
	}

	// ---- generated files ----

	/** Deterministic bytes seeded by the name. */
	private static byte[] bytes(String name, int size) {
		byte[] b = new byte[size];
		new Random(name.hashCode()).nextBytes(b);
		return b;
	}

	/** A flashable-looking zip of exactly the size the ROM list gives: update-binary plus padding. */
	private static byte[] romZip(String[] rom) {
		try {
			int target = Integer.parseInt(rom[4]);
			byte[] script = ("#!/sbin/sh\necho \"installing " + rom[2] + " (" + rom[1] + ")\"\n").getBytes(StandardCharsets.UTF_8);
			int overhead = zip(script, new byte[0]).length;
			byte[] zip = zip(script, bytes("rom-" + rom[1], target - overhead));
			if (zip.length != target) {
				throw new IllegalStateException("zip size " + zip.length + " != " + target);
			}
			return zip;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] zip(byte[] script, byte[] padding) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			stored(zos, "META-INF/com/google/android/update-binary", script);
			stored(zos, "padding.bin", padding);
		}
		return bos.toByteArray();
	}

	private static void stored(ZipOutputStream zos, String name, byte[] b) throws IOException {
		ZipEntry e = new ZipEntry(name);
		CRC32 crc = new CRC32();
		crc.update(b);
		e.setMethod(ZipEntry.STORED);
		e.setSize(b.length);
		e.setCompressedSize(b.length);
		e.setCrc(crc.getValue());
		e.setTimeLocal(java.time.LocalDateTime.of(2012, 8, 29, 0, 0));
		zos.putNextEntry(e);
		zos.write(b);
		zos.closeEntry();
	}

	/** A 96x128 PNG (screenshots 240x320): a rectangle coloured by the name, with its digits drawn. */
	private byte[] png(String name) {
		return files.computeIfAbsent(name, n -> {
			boolean thumb = n.startsWith("thumb");
			int w = thumb ? 96 : 240, h = thumb ? 128 : 320;
			int[] px = new int[w * h];
			int color = 0x404040 | (n.hashCode() & 0xBFBFBF);
			java.util.Arrays.fill(px, color);
			String digits = n.replaceAll("\\D", "");
			int x = 8;
			for (char c : digits.toCharArray()) {
				digit(px, w, x, 8, c - '0');
				x += 14;
			}
			return encodePng(px, w, h);
		});
	}

	private static final int[] SEGMENTS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

	private static void digit(int[] px, int w, int x, int y, int d) {
		int[][] seg = { { 2, 0, 8, 2 }, { 10, 2, 2, 8 }, { 10, 12, 2, 8 }, { 2, 20, 8, 2 }, { 0, 12, 2, 8 },
				{ 0, 2, 2, 8 }, { 2, 10, 8, 2 } };
		for (int s = 0; s < 7; s++) {
			if ((SEGMENTS[d] >> s & 1) != 0) {
				for (int i = 0; i < seg[s][2]; i++) {
					for (int j = 0; j < seg[s][3]; j++) {
						int p = (y + seg[s][1] + j) * w + x + seg[s][0] + i;
						if (x + seg[s][0] + i < w && p < px.length) {
							px[p] = 0xFFFFFF;
						}
					}
				}
			}
		}
	}

	private static byte[] encodePng(int[] px, int w, int h) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				raw.write(0);
				for (int x = 0; x < w; x++) {
					int c = px[y * w + x];
					raw.write(c >> 16);
					raw.write(c >> 8);
					raw.write(c);
				}
			}
			Deflater def = new Deflater();
			def.setInput(raw.toByteArray());
			def.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!def.finished()) {
				z.write(buf, 0, def.deflate(buf));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0)
					.put((byte) 0).put((byte) 0);
			chunk(out, "IHDR", ihdr.array());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] b) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(b);
		d.writeInt(b.length);
		d.write(t);
		d.write(b);
		d.writeInt((int) crc.getValue());
	}

	// ---- protocol ----

	/** Decodes args: URL-decoded Base64 of AES/ECB/PKCS5 over "k=v&k=v...". */
	static Map<String, String> args(String rawQuery) {
		String enc = null;
		if (rawQuery != null) {
			for (String kv : rawQuery.split("&")) {
				if (kv.startsWith("args=")) {
					enc = URLDecoder.decode(kv.substring(5), StandardCharsets.UTF_8);
				}
			}
		}
		if (enc == null) {
			return new LinkedHashMap<String, String>();
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return parse(new String(cipher.doFinal(Base64.getMimeDecoder().decode(enc)), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalArgumentException("bad args", e);
		}
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				m.put(kv.substring(0, eq), kv.substring(eq + 1));
			}
		}
		return m;
	}

	/** The request's own parameters, without the device ones every request carries. */
	private static String own(Map<String, String> m) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : m.entrySet()) {
			if (!DEVICE_KEYS.contains(e.getKey())) {
				sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
			}
		}
		return sb.toString();
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** A whole file, or from offset N for "Range: bytes=N-" (206 with Content-Range). */
	private static void sendFile(HttpExchange ex, byte[] body, String type) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.matches("bytes=\\d+-")) {
			send(ex, 200, body, type);
			return;
		}
		long from = Long.parseLong(range.substring(6, range.length() - 1));
		if (from >= body.length) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
			ex.sendResponseHeaders(416, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
		ex.sendResponseHeaders(206, body.length - from);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body, (int) from, (int) (body.length - from));
		}
	}

	/** Tag/length/value records: ints as 4 big-endian bytes, texts as UTF-8; tags count up from 1. */
	static class Records {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int tag;

		Records i(int v) {
			return b(ByteBuffer.allocate(4).putInt(v).array());
		}

		Records s(String v) {
			return b(v.getBytes(StandardCharsets.UTF_8));
		}

		Records b(byte[] v) {
			out.writeBytes(ByteBuffer.allocate(8).putInt(++tag).putInt(v.length).array());
			out.writeBytes(v);
			return this;
		}

		byte[] bytes() {
			return out.toByteArray();
		}
	}
}
