/*
 * Stand-in for the game's servers under service.example (router, games, scores and downloads),
 * which can't be had here: one small HTTP server that keeps everything in memory. The MIDlet's
 * URLs stay as they are; runs and tests reach this server through the JVM's http.proxyHost and
 * http.proxyPort, so each request arrives with its full URL and Host header. It decodes the
 * protocol's param encoding (key taken out of the blob, XXTEA, base64) and answers in the format
 * that ServerClient.loadResponse reads: ints end with '|', plain texts with '~', the status first.
 */
package service;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	private static final String gameUrl = "http://games.service.example/game.aspx?";
	private static final String tokenChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	// Page hints as loadResponse(url, true) reads them: ints and texts before these are the page's
	private static final String hints = "0|4|3|0|";
	private static final int retryDelayMs = 1000;
	private static final int delta = 0x9e3779b9;

	private final HttpServer server;
	private final Random random = new Random();
	// name in lower case -> name, password, player id, token
	private final Map<String, String[]> players = new HashMap<>();
	// session -> name
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, Game> games = new HashMap<>();
	// level -> player -> best seconds
	private final Map<String, Map<String, Integer>> bestTimes = new HashMap<>();

	private static class Game {
		String label, solution;
		char[] board, locks;
		long started = System.currentTimeMillis();
		List<String[]> log = new ArrayList<>();
		List<String> players = new ArrayList<>();
		Map<String, int[]> counts = new HashMap<>();
		// session -> log entries it has had
		Map<String, Integer> seen = new HashMap<>();
	}

	private StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Start on the port (0 for a free one) */
	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StandInServer stand = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in server on 127.0.0.1:" + stand.port());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String plain = query == null || query.length() < 8 ? "" : decode(query);
		String answer = null;
		if (host.startsWith("router.service.example") && path.equals("/router.aspx/auth")) {
			answer = auth(params(plain));
		} else if (host.startsWith("router.service.example") && path.equals("/router.aspx/select")) {
			answer = select(params(plain));
		} else if (host.startsWith("games.service.example") && path.equals("/game.aspx")) {
			answer = play(plain.split("\\|", -1));
		} else if (host.startsWith("downloads.service.example") && path.equals("/download.aspx/download")) {
			answer = download(params(plain));
		} else if (host.startsWith("scores.service.example") && path.equals("/scores.aspx/u")) {
			answer = score(params(plain));
		}
		byte[] body = (answer == null ? "Not found" : answer).getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String auth(Map<String, String> p) {
		String name = p.getOrDefault("u", ""), password = p.getOrDefault("pw", "");
		if (name.length() == 0 || password.length() < 4) {
			return "1|" + text("Enter a name and a password of at least 4 characters.");
		}
		String[] player = players.get(name.toLowerCase());
		if (player == null) {
			player = new String[] {name, password, "P" + (players.size() + 1), token()};
			players.put(name.toLowerCase(), player);
		} else if (!player[1].equals(password)) {
			return "2|" + text("Wrong password for " + name + ".");
		}
		String session = token();
		sessions.put(session, player[0]);
		return "0|" + text(player[2]) + text(player[3]) + text(session);
	}

	private String select(Map<String, String> p) {
		String session = p.getOrDefault("SessionID", "");
		String gameId = p.getOrDefault("GameID", "");
		if (!sessions.containsKey(session)) return "3|" + text("Your session has ended.  Log in again.");
		if (gameId.length() == 0) return "4|" + text("Enter the ID of the game to join.");
		if (!games.containsKey(gameId)) {
			Game game = new Game();
			int level = 1 + games.size() % 5;
			String[] puzzle = puzzle(level);
			game.label = level + "-" + (games.size() + 1);
			game.solution = puzzle[0];
			game.board = puzzle[1].toCharArray();
			game.locks = puzzle[1].replaceAll("[1-9]", "1").toCharArray();
			games.put(gameId, game);
		}
		return "0|" + text(gameUrl) + text(gameId + "|" + session + "|");
	}

	/** A game request: game id, session, verb, then the verb's fields */
	private String play(String[] f) {
		Game game = f.length > 3 ? games.get(f[0]) : null;
		String name = f.length > 3 ? sessions.get(f[1]) : null;
		if (game == null || name == null) return "5|" + text("That game has ended.");
		if (f[2].equals("0")) {
			if (!game.players.contains(name)) {
				game.players.add(name);
				game.counts.put(name, new int[2]);
			}
			game.log.add(new String[] {name, "Joined the game."});
		} else if (f[2].equals("2")) {
			int i = 3;
			for (; i + 1 < f.length && f[i].matches("\\d+") && f[i + 1].matches("\\d"); i += 2) {
				move(game, name, Integer.parseInt(f[i]), f[i + 1].charAt(0));
			}
			String im = String.join("|", Arrays.copyOfRange(f, i, f.length));
			if (im.endsWith("~") && im.length() > 1) game.log.add(new String[] {name, im.substring(0, im.length() - 1)});
		} else if (f[2].equals("4")) {
			game.log.add(new String[] {name, "Left the game."});
		}
		String solved = new String(game.board).equals(game.solution) ? "1" : "0";
		String ints = "0|" + solved + "|" + retryDelayMs + "|" + (System.currentTimeMillis() - game.started) / 1000 + "|";
		String texts = text(game.label) + text(new String(game.board)) + text(new String(game.locks));
		// loadResponse keeps 30 texts at the most, so a long log comes over several answers
		int from = game.seen.getOrDefault(f[1], 0), to = Math.min(game.log.size(), from + 10);
		game.seen.put(f[1], to);
		ints += (to - from) + "|" + game.players.size() + "|";
		for (String[] entry : game.log.subList(from, to)) texts += text(entry[0]) + text(entry[1]);
		for (String player : game.players) {
			texts += text(player);
			ints += game.counts.get(player)[0] + "|" + game.counts.get(player)[1] + "|";
		}
		return ints + texts;
	}

	private void move(Game game, String name, int cell, char digit) {
		if (cell > 80 || game.locks[cell] == '1') return;
		game.board[cell] = digit;
		game.locks[cell] = '0';
		if (digit == '0') return;
		boolean right = game.solution.charAt(cell) == digit;
		if (!right) game.locks[cell] = '3';
		game.counts.get(name)[right ? 0 : 1]++;
	}

	private String download(Map<String, String> p) {
		int count = number(p.get("X"));
		if (count <= 0) return "6|" + text("Solve a puzzle first: new puzzles take the place of solved ones.");
		String ints = hints + count + "|";
		String texts = text("New puzzles") + text(count + " puzzles downloaded") + text("Play them from the menu.");
		for (int c = 0; c < count; c++) {
			int level = c % 5 + 1;
			String[] puzzle = puzzle(level);
			ints += level + "|";
			texts += text(puzzle[0]) + text(puzzle[1]);
		}
		return ints + texts;
	}

	private String score(Map<String, String> p) {
		String level = p.getOrDefault("ID", "");
		int seconds = number(p.get("X"));
		if (number(p.get("Y")) == 0) return "7|" + text("Solve a puzzle of level " + level + " before sharing its score.");
		String[] player = players.get(p.getOrDefault("u", "").toLowerCase());
		String name = player != null && player[3].equals(p.get("pw")) ? player[0] : ("Guest " + p.getOrDefault("pl", "")).trim();
		Map<String, Integer> times = bestTimes.computeIfAbsent(level, k -> new HashMap<>());
		if (!times.containsKey(name) || seconds < times.get(name)) times.put(name, seconds);
		int mine = times.get(name), rank = 1;
		String holder = name;
		for (Map.Entry<String, Integer> entry : times.entrySet()) {
			if (entry.getValue() < mine) rank++;
			if (entry.getValue() < times.get(holder)) holder = entry.getKey();
		}
		return hints + text("Rank " + rank + " of " + times.size()) + text("Level " + level + " best: "
				+ clock(times.get(holder)) + " by " + holder) + text("Your best: " + clock(mine));
	}

	/** A valid puzzle: a solved grid, shuffled by digit relabelling and row and column swaps inside bands, cells then blanked */
	private String[] puzzle(int level) {
		int[] digits = shuffled(9), rows = new int[9], cols = new int[9];
		for (int band = 0; band < 3; band++) {
			int[] r = shuffled(3), c = shuffled(3);
			for (int k = 0; k < 3; k++) {
				rows[band * 3 + k] = band * 3 + r[k];
				cols[band * 3 + k] = band * 3 + c[k];
			}
		}
		char[] solution = new char[81];
		for (int cell = 0; cell < 81; cell++) {
			int row = rows[cell / 9], col = cols[cell % 9];
			solution[cell] = (char) ('1' + digits[(row * 3 + row / 3 + col) % 9]);
		}
		char[] start = solution.clone();
		for (int blanks = 25 + 5 * level; blanks > 0; ) {
			int cell = random.nextInt(81);
			if (start[cell] != '0') {
				start[cell] = '0';
				blanks--;
			}
		}
		return new String[] {new String(solution), new String(start)};
	}

	private int[] shuffled(int n) {
		int[] out = new int[n];
		for (int i = 0; i < n; i++) {
			int j = random.nextInt(i + 1);
			out[i] = out[j];
			out[j] = i;
		}
		return out;
	}

	private String token() {
		String out = "";
		for (int i = 0; i < 8; i++) out += tokenChars.charAt(random.nextInt(tokenChars.length()));
		return out;
	}

	private static String clock(int seconds) {
		return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
	}

	private static int number(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception ex) {
			return 0;
		}
	}

	private static Map<String, String> params(String plain) {
		Map<String, String> out = new HashMap<>();
		for (String pair : plain.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) out.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return out;
	}

	/** A text: plain, or encrypted as the params are where it holds a delimiter */
	private String text(String value) {
		return value.matches("[^|~^`]+") ? value + "~" : "`" + encode(value) + "`";
	}

	// The protocol's encoding: an 8-char key, XXTEA, base64. The blob is key chars 0-1 and 4-5,
	// the cipher text less its '=' padding, key chars 6-7 and 2-3, then the padding.

	private static String decode(String blob) {
		int end = blob.length();
		while (blob.charAt(end - 1) == '=') end--;
		String key = blob.substring(0, 2) + blob.substring(end - 2, end) + blob.substring(2, 4) + blob.substring(end - 4, end - 2);
		byte[] bytes = Base64.getDecoder().decode(blob.substring(4, end - 4) + blob.substring(end));
		int[] v = new int[bytes.length / 4];
		for (int i = 0; i < bytes.length; i++) v[i / 4] |= (bytes[i] & 0xff) << (8 * (i % 4));
		xxtea(v, key, false);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < v.length * 4; i++) {
			char c = (char) ((v[i / 4] >>> (8 * (i % 4))) & 0xff);
			if (c != 0) out.append(c);
		}
		return out.toString();
	}

	private String encode(String plain) {
		String key = token();
		int[] v = new int[Math.max(2, (plain.length() + 3) / 4)];
		for (int i = 0; i < plain.length(); i++) v[i / 4] |= (plain.charAt(i) & 0xff) << (8 * (i % 4));
		xxtea(v, key, true);
		byte[] bytes = new byte[v.length * 4];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (v[i / 4] >>> (8 * (i % 4)));
		String cipher = Base64.getEncoder().encodeToString(bytes);
		int end = cipher.length();
		while (cipher.charAt(end - 1) == '=') end--;
		return key.substring(0, 2) + key.substring(4, 6) + cipher.substring(0, end) + key.substring(6, 8) + key.substring(2, 4) + cipher.substring(end);
	}

	private static void xxtea(int[] v, String key, boolean encrypt) {
		int[] k = new int[4];
		for (int i = 0; i < 16; i++) k[i / 4] |= (i < key.length() ? key.charAt(i) : ' ') << (8 * (i % 4));
		int n = v.length, rounds = 6 + 52 / n;
		int sum = encrypt ? 0 : rounds * delta;
		for (; rounds > 0; rounds--) {
			if (encrypt) sum += delta;
			int e = (sum >>> 2) & 3;
			if (encrypt) {
				for (int p = 0; p < n; p++) {
					int y = v[(p + 1) % n], z = v[(p + n - 1) % n];
					v[p] += mx(sum, y, z, k[(p & 3) ^ e]);
				}
			} else {
				for (int p = n - 1; p >= 0; p--) {
					int y = v[(p + 1) % n], z = v[(p + n - 1) % n];
					v[p] -= mx(sum, y, z, k[(p & 3) ^ e]);
				}
				sum -= delta;
			}
		}
	}

	private static int mx(int sum, int y, int z, int k) {
		return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k ^ z));
	}
}
