/*
 * Talks to the game's HTTP services. Each request method builds a query string, encrypts it under
 * a fresh random key with encodeParams, and passes the URL to loadResponse. loadResponse issues a
 * GET and parses the body into buffers of ints, text pieces and images. Callers then read results
 * through the cursor methods and getters, so results hold only until the next request, which
 * resets the buffers and cursors. The first int of a response is the status. For hint-reading
 * requests, ints 1 to 3 set where the cursors start, and the items before them fill title,
 * subtitle, detail, flags and points.
 */
package sudoku;

import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Image;

/**
 * Client for the game server's compactly encoded HTTP protocol.
 */
public class ServerClient {

	// declarations

	private final static String tokenChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * Base addresses: scoresUrl and downloadUrl end in '?' so the encoded token string is appended
	 * directly, while routerUrl gets a path added first.
	 */
	private final static String scoresUrl = "http://scores.service.example/scores.aspx/u?";
    private final static String downloadUrl = "http://downloads.service.example/download.aspx/download?";
    private final static String routerUrl = "http://router.service.example/";

	/**
	 * Shared by every instance; each constructor reseeds it.
	 */
	private final static Random random = new Random();

	/**
	 * Caps on stored items per response; anything past a cap is parsed but dropped.
	 */
	private final static int maxInts = 100;
	private final static int maxTexts = 30;
	private final static int maxImages = 2;

	// instance state

	private int[] ints = new int[maxInts];
	/**
	 * All text pieces concatenated. textEnds[i] is the exclusive end of piece i, and piece i
	 * starts at textEnds[i-1] or at 0. Example: pieces "ab" and "cde" give text "abcde" and
	 * textEnds {2,5}.
	 */
	private String text;
	private int[] textEnds = new int[maxTexts];
	private Image[] images = new Image[maxImages];
	private Image image;

	private int intCount;
	private int textCount;
	private int imageCount;

	private int intPos;
	private int textPos;
	private int imagePos;

	/**
	 * Lowest index the seek methods may move to. The int bound defaults to 1, so the status int at
	 * index 0 is skipped.
	 */
	private int intLowerBound;
	private int textLowerBound;
	private int imageStart;

	private int status;
	private int flags;
	private int points;

    private String title;
    private String subtitle;
    private String detail;
    private String message;

    private String errorMessage;

    /**
     * Milliseconds, updated in loadResponse's finally block, so failed requests count too.
     */
    public long totalLatency = 0;
    public long maxLatency = 0;
    public long averageLatency = 0;
    private long requestCount = 0;

    // methods

	public ServerClient() {
        long now = new Date().getTime();

		random.setSeed(now);
	}

    // interface

	public int authenticate(String playerCode, String bCode, String userName,
        String password, String version, String platform)
	{
		// Values are joined unescaped; only the encrypted, encoded result is placed in the URL.
		String params = "ID=" + playerCode + "&b=" + bCode
            + "&u=" + userName + "&pw=" + password + "&pu=" + version + "&o=" + platform;

		// With readHints false, a successful response only moves the int cursor past the status.
		loadResponse(routerUrl + "router.aspx/auth?" + encodeParams(params),
            false);

		return status;
	}

	public int selectGame(String sessionCode, String gameCode) {
		String params = "SessionID=" + sessionCode + "&GameID=" + gameCode;

		loadResponse(routerUrl + "router.aspx/select?" + encodeParams(params),
            false);

		return status;
	}

    public int sendRequest(String gameUrl, String gameKey, String params) {
        // The key is prepended to params with no separator and both are encrypted together.
        String tokens = encodeParams(gameKey + params);

        loadResponse(gameUrl + tokens, false);

        return status;
    }

	public int submitScore(String level, int bestTime, int solvedCount,
        String bCode, String userName, String token, String playerCode)
	{
		String params = "ID=" + level + "&X=" + bestTime + "&Y="
            + solvedCount + "&b=" + bCode + "&pl=" + playerCode;

		// Credentials are added only when both the name and the token have at least 4 characters;
		// otherwise the request goes without them.
		if ((userName.length() >= 4) && (token.length() >= 4)) {
			params = params + "&u=" + userName + "&pw=" + token;
		}

		loadResponse(scoresUrl + encodeParams(params), true);

		return status;
	}

	public int downloadGame(String version, int slotCount, int solvedCount,
        String bCode, String userName, String token, String playerCode, PuzzleMenu menu) {

		String params = "ID=" + version + "&X=" + slotCount + "&Y="
            + solvedCount + "&b=" + bCode + "&pl=" + playerCode;

		if ((userName.length() >= 4) && (token.length() >= 4)) {
			params = params + "&u=" + userName + "&pw=" + token;
		}

		loadResponse(downloadUrl + encodeParams(params), true);

		return status;
	}

    // method that implements a simple GET (no parameters)

    public int fetchUrl(String url) {
        loadResponse(url, true);

        return status;
    }

	public boolean hasMoreInts() {
		if (intCount > intPos) return true;
		return false;
	}

	public boolean hasMoreTexts() {
		if (textCount > textPos) return true;
		return false;
	}

	// seek, but only within the bounds set by received data

	public void seekInt(int n) {
		// Clamped to [intLowerBound, intCount]. Example: bound 1, pos 3, count 5: seekInt(-10)
		// gives max(1,-7)=1, and seekInt(10) gives min(13,5)=5, which ends hasMoreInts.
		intPos = Math.min(Math.max(intLowerBound, intPos + n), intCount);
	}

	public void seekText(int n) {
		textPos = Math.min(Math.max(textLowerBound, textPos + n), textCount);
	}

	public int nextInt() {
		// Returns 0 past the end, which looks like a real 0, so check hasMoreInts first.
		if (intCount > intPos)
			return ints[intPos++];

		return 0;
	}

	/**
	 * Like nextText but reads piece n without moving the cursor; an out-of-range n gives "".
	 */
	private String textAt(int n) {
		String str = "";
		int bpos, epos;

		if (textCount > n) {
			bpos = 0;
			if (n != 0) bpos = textEnds[n-1];
			epos = textEnds[n];
			str = text.substring(bpos, epos);
		}

		return str;
	}

	public String nextText() {
		String str = "";
		int bpos, epos;

		if (textCount > textPos) {
			bpos = 0;
			if (textPos != 0) bpos = textEnds[textPos-1];
			// The post-increment advances the cursor after the piece's end offset is read.
			epos = textEnds[textPos++];
			str = text.substring(bpos, epos);
		}

		return str;
	}

	public Image nextImage() {
		if (imageCount > imagePos)
			return images[imagePos++];

		return null;
	}

	public int remainingInts() {
		// Counts from the lower bound, not from the cursor, so ints already read still count.
		return intCount - intLowerBound;
	}

	public Image getImage() {
		return this.image;
	}

	public int getFlags() {
		return this.flags;
	}

	public int getPoints() {
		return this.points;
	}

	public String getTitle() {
		return this.title;
	}

	public String getDetail() {
		return this.detail;
	}

	public String getSubtitle() {
		return this.subtitle;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public String getMessage() {
		return this.message;
	}

    // client-side http invocation

	// implementation details

	private void loadResponse(String url, boolean readHints) {
		// do http get to read response compactly encoded

		HttpConnection con = null;
		InputStream in = null;
		StringBuffer data = new StringBuffer();
		int ch;

		// Drops references to the previous images before new ones are decoded, so the gc call can
		// reclaim their memory.
		for (int i = 0; i < imageCount; i++) images[i] = null;

		image = null;
		System.gc();

		// Clears every per-response field except flags, points and message, which keep their
		// earlier values.
		status = 0;
		errorMessage = "";

		intCount = 0;
		textCount = 0;
		imageCount = 0;

		intPos = 0;
		textPos = 0;
		imagePos = 0;

		intLowerBound = 1;
		textLowerBound = 0;
		imageStart = 0;

		subtitle = "";
		title = "";
		detail = "";

		text = "";

		long starttime = System.currentTimeMillis();

		try {
			con = (HttpConnection)Connector.open(url);
			con.setRequestMethod("GET");
			in = con.openInputStream();

			// Characters gather in data until a delimiter closes the pending token as an int (|),
			// an image (^), encrypted text (`) or plain text (~). A delimiter that finds data
			// empty is ignored. Example: body "0|~ok~" stores int 0 at the '|', skips the first
			// '~', and stores text "ok".
			while ((ch = in.read()) != -1) {
				if (ch == '|') { // an int; delimited by | chars
					if (data.length() > 0) {
						if (intCount < maxInts) {
							// A malformed number throws; the catch below then sets status -1.
							ints[intCount++] = Integer.parseInt(data.toString());
						}

						data.delete(0, data.length());
					}
				} else if (ch == '^') { // an image; base64 encoded (^ ... ^)
					if (data.length() > 0) {
						// Decoding happens before the cap check, so an image past the cap is
						// decoded and then discarded.
						byte[] bb = base64Decode(data.toString());

						data.delete(0, data.length());

						if (imageCount < maxImages) {
							images[imageCount++] = Image.createImage(bb, 0, bb.length);
						}
					}
				} else if (ch == '`') { // encrypted text (` ... `)
					if (data.length() > 0) {
						if (textCount < maxTexts) {
							text += decodeParams(data.toString());
							textEnds[textCount++] = text.length();
						}

						data.delete(0, data.length());
					}
				} else if (ch == '~') { // plain text (~ ... ~)
					if (data.length() > 0) {
						if (textCount < maxTexts) {
							text += data.toString();
							textEnds[textCount++] = text.length();
						}

						data.delete(0, data.length());
					}
				} else {
					data.append((char)ch);
				}
			}

			// Trailing characters with no closing delimiter are discarded.
			data.delete(0, data.length());
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure sets status -1, which skips the header extraction below; items parsed
			// before the failure stay readable.
			status = -1;
			errorMessage = "Problem talking to server.  Please try again.";
		} finally {
			try {
				if (in != null) in.close();
				if (con != null) con.close();
			} catch (Exception e) { e.printStackTrace(); }

            long latency = System.currentTimeMillis() - starttime;

            totalLatency += latency;
            requestCount++;

            // Integer division, so the average truncates toward zero.
            averageLatency = totalLatency/requestCount;

            if ((maxLatency == 0) || (maxLatency < latency))
                maxLatency = latency;
		}

		// extract status code

		if (status == 0) {
    		// A response with no ints counts as failure (-1). A nonzero status takes its error
    		// text from the first text piece.
    		status = (intCount > 0) ? ints[0] : -1;

    		if (status != 0) {
    			if (textCount > 0)
    				errorMessage = textAt(0);
    		} else if (readHints == false) {
    			intPos = 1;
    		} else if (intCount > 3) {
    			// Worked case: ints {0,6,3,1,...} put the int cursor at 6, the text cursor at 3
    			// and the image cursor at 1. Ints 4 and 5, texts 0 to 2 and image 0 are then
    			// header items.
    			intLowerBound = ints[1];
    			textLowerBound = ints[2];
    			imageStart = ints[3];

    			intPos = intLowerBound;
    			textPos = textLowerBound;
    			imagePos = imageStart;

    			int i = 0;
    			if (imageCount > 0) image = images[0];

    			// A header text is taken only while its index is below textPos. Example: with an
    			// image and textPos 2, title becomes t0||t1 and subtitle and detail stay empty.
    			if ((textCount > i) && (textPos > i))
    				title = textAt(i++).trim();

    			// A second title piece is read only when the response has an image, and it is
    			// joined to the first with "||".
    			if ((textCount > i) && (textPos > i) && (image != null)) {
    				if (title.length() > 0) title += "||";
    				title += textAt(i++).trim();
    			}

    			if ((textCount > i) && (textPos > i))
    				subtitle = textAt(i++).trim();

    			if ((textCount > i) && (textPos > i))
    				detail = textAt(i++).trim();

    			// flags and points are set only when the int cursor starts past index 5.
    			if ((intCount > 5) && (intPos > 5)) {
    				flags = ints[4];
    				points = ints[5];
    			}
    		}
		}
	}

	/**
	 * Each 3 bytes become 4 characters. smlen counts the meaningful characters, and later slots
	 * get '='. Example: 1 byte gives smlen (4+2)/3=2 and the output "xx=="; 2 bytes give smlen 3
	 * and one '='.
	 */
	private static String base64Encode(byte bytes[]) {
		int len = bytes.length;
		int smlen = (len*4 + 2)/3;

		char out[] = new char[((len+2)/3)*4];

		int di = 0;
		int i = 0;

		while (i < len) {
			int n1 = bytes[i++] & 0xff;
			int n2 = (i < len) ? (bytes[i++] & 0xff) : 0;
			int n3 = (i < len) ? (bytes[i++] & 0xff) : 0;
			int o1 = n1 >>> 2;
			int o2 = ((n1 & 0x3) << 4) | (n2 >>> 4);
			int o3 = ((n2 & 0xf) << 2) | (n3 >>> 6);
			int o4 = n3 & 0x3f;

			out[di++] = base64Chars[o1];
			out[di++] = base64Chars[o2];
			out[di] = di < smlen ? base64Chars[o3] : '=';
			di++;
			out[di] = di < smlen ? base64Chars[o4] : '=';
			di++;
		}

		return new String(out);
	}

	/**
	 * Static initialisers run in textual order, so this table is filled before the decode table
	 * below reads it.
	 */
	private final static char[] base64Chars = new char[64];
	static {
		int i = 0;

		for (char c = 'A'; c <= 'Z'; c++) base64Chars[i++] = c;
		for (char c = 'a'; c <= 'z'; c++) base64Chars[i++] = c;
		for (char c = '0'; c <= '9'; c++) base64Chars[i++] = c;

		base64Chars[i++] = '+'; base64Chars[i++] = '/';
	}

	private static byte[] base64Decode(String s) {
		int len = s.length();

		// Padding is stripped first. Example: "QQ==" leaves len 2, so smlen is 2*3/4=1. A missing
		// third or fourth character reads as 'A', which is 0.
		while ((len > 0) && (s.charAt(len-1) == '='))
			len--;

		int smlen = len*3/4;

		byte[] bytes = new byte[smlen];

		int i = 0, di = 0;

		while (i < len) {
			char c1 = s.charAt(i++);
			char c2 = s.charAt(i++);
			char c3 = i < len ? s.charAt(i++) : 'A';
			char c4 = i < len ? s.charAt(i++) : 'A';
			int n1 = base64Decode[c1];
			int n2 = base64Decode[c2];
			int n3 = base64Decode[c3];
			int n4 = base64Decode[c4];
			int b1 = (n1 << 2) | (n2 >>> 4);
			int b2 = ((n2 & 0xf) << 4) | (n3 >>> 2);
			int b3 = ((n3 & 0x3) << 6) | n4;

			bytes[di++] = (byte) b1;
			// These checks keep a final partial group from writing past the real byte count.
			if (di < smlen) bytes[di++] = (byte) b2;
			if (di < smlen) bytes[di++] = (byte) b3;
		}

		return bytes;
	}

	/**
	 * Indexed by character code; characters outside the alphabet map to -1.
	 */
	private static byte base64Decode[] = new byte[128];
	static {
		for (int i = 0; i < base64Decode.length; i++)
			base64Decode[i] = -1;

		for (int i = 0; i < 64; i++)
			base64Decode[base64Chars[i]] = (byte) i;
	}

	/**
	 * Packs the string into little-endian ints and mixes them in place over 6+52/n rounds (n=2
	 * gives 32 rounds), then returns the result as base64.
	 */
	private String encrypt(String str, String key) {
		// convert string to array of ints

		int delta = 0x9e3779b9;

		int[] v = stringToInts(str);
		int[] k = keyToInts(key);

		int n = v.length;

		if (n == 0) return "";

		// The mixing loop needs at least two words, so a single word gets a zero word added.
		// decrypt later strips that word with the other zero bytes.
		if (n == 1) {
			int[] o = new int[2];
			o[0] = v[0]; o[1] = 0;
			v = o;
			n++;
		}

		int z = v[n - 1], y = v[0], mx, e, p, rounds = 6 + 52/n, sum = 0;

		while (rounds-- > 0) {
			sum += delta;
			e = (sum >>> 2) & 3;

			for (p = 0; p < n - 1; p++) {
				y = v[p + 1];
				mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
				z = (v[p] += mx);
			}

			y = v[0];
			mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
			z = (v[n - 1] += mx);
		}

		return base64Encode(intsToBytes(v));
	}

	private String decrypt(byte[] bb, String key) {
		// convert bytes to array of ints

		int delta = 0x9e3779b9;

		int[] v = bytesToInts(bb);
		int[] k = keyToInts(key);

		int n = v.length;

		if (n == 0) return "";

		// Runs the rounds in reverse. sum starts at rounds*delta with int overflow and drops by
		// delta each round. Because delta is odd, sum first returns to 0 after exactly `rounds`
		// steps.
		int z = v[n - 1], y = v[0], mx, e, p, rounds = 6 + 52/n, sum = rounds * delta;

		while (sum != 0) {
			e = (sum >>> 2) & 3;

			for (p = n - 1; p > 0; p--) {
				z = v[p - 1];
				mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
				y = (v[p] -= mx);
			}

			z = v[n - 1];
			mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
			y = (v[0] -= mx);

			sum -= delta;
		}

		bb = intsToBytes(v);

		String out = "";

		// Zero bytes are dropped, which removes the padding added in stringToInts. Each remaining
		// byte becomes one char.
		for (int i = 0; i < bb.length; i++) {
			if (bb[i] != 0) {
				out += (char)bb[i];
			}
		}

		return out;
	}

	// helper function
	private int[] stringToInts(String s){
		// n is the length rounded up to whole words. Example: "abcde" gives n=2 and 3 NUL
		// characters of padding, packed little-endian.
		int n = (s.length() + 3) / 4;
		int[] v = new int[n];

		int i;

		int padding = 4 * n - s.length();
		for (i = 0; i < padding; i++) s += '\0';

		for (i = 0; i < n; i++) {
		  v[i] = s.charAt(i * 4) + (s.charAt(i * 4 + 1) << 8) + (s.charAt(i * 4 + 2) << 16) + (s.charAt(i * 4 + 3) << 24);
		}

		return v;
	}

	// helper function

	private byte[] intsToBytes(int[] v){
		byte[] bytes = new byte[4 * v.length];

		int i;

		for (i = 0; i < v.length; i++) {
			bytes[i * 4] = (byte)(v[i] & 0xff);
			bytes[i * 4 + 1] = (byte)((v[i] >> 8) & 0xff);
			bytes[i * 4 + 2] = (byte)((v[i] >> 16) & 0xff);
			bytes[i * 4 + 3] = (byte)((v[i] >> 24) & 0xff);
		}

		return bytes;
	}

	// helper function

	private int[] bytesToInts(byte[] b){
		// Inverse of intsToBytes: each 4 bytes, lowest first, form one int.
		int n = (b.length + 3) / 4;
		int[] v = new int[n];

		int i;

		for (i = 0; i < n; i++) {
			v[i] = (b[i * 4]&0xff) + ((b[i * 4 + 1]&0xff) << 8) + ((b[i * 4 + 2]&0xff) << 16) + ((b[i * 4 + 3]&0xff) << 24);
		}

		return v;
	}

	// helper function

	private int[] keyToInts(String key){
		int[] k = new int[4];
		int n = 0;

		// Pads the key with spaces to 16 characters, giving four words; an 8-character token gets
		// 8 spaces.
		int padding = 16 - key.length();
		for (n = 0; n < padding; n++) key += " ";

		for (n = 0; n < key.length(); n+=4)
			k[n / 4] = packFourChars(key.substring(n, n + 4));

		return k;
	}

	private int packFourChars(String c) {
		return c.charAt(0) + (c.charAt(1) << 8) + (c.charAt(2) << 16) + (c.charAt(3) << 24);
	}

	// Keeps only the characters found in the token alphabet.

	public String filterAlphabet(String code) {
		// Example: "ab-1 C" becomes "ab1C".
		String out = "";

		for (int i = 0, n = code.length(); i < n; i++) {
			if (tokenChars.indexOf(code.charAt(i)) >= 0)
				out += code.charAt(i);
		}

		return out;
	}

	/**
	 * Eight characters drawn from tokenChars; this is the per-request key used by encodeParams.
	 */
	private String randomToken () {
		String out = "";

		for (int i = 0, n = tokenChars.length(), k = 8; i < k; i++) {
			out += tokenChars.charAt(Math.abs(random.nextInt()) % n);
        }

		return out;
	}

	private String encodeParams (String v) {
		int n;

		String k = randomToken();
		String c = encrypt(v, k);
		int i = c.length() - 1;

		// Finds the last non-'=' character of the cipher, scanning back at most 50 characters.
		for (n = 50; (n-- > 0) && (i >= 0) && (c.charAt(i) == '='); i--);

		// The key is cut into pairs k0 to k3 and placed as k0+k2+cipher+k3+k1+padding. Example:
		// key "ABCDEFGH" and cipher "xyz=" give "ABEFxyzGHCD=".
		return k.substring(0,2) + k.substring(4,6) + c.substring(0,i+1) + k.substring (6,8) + k.substring(2,4) + c.substring(i+1,c.length());
	}

	private String decodeParams (String c) {
		int n;

		int len = c.length();
		int i = len - 1;

		for (n = 50; (n-- > 0) && (i >= 0) && (c.charAt(i) == '='); i--);

		// Undoes the encodeParams layout. Example: "ABEFxyzGHCD=" has i=10, so the key is
		// "AB"+"CD"+"EF"+"GH" and the cipher is "xyz" plus "=".
		String k = c.substring(0,2) + c.substring(i-1,i+1) + c.substring (2,4) + c.substring(i-3,i-1);

		return decrypt(base64Decode(c.substring(4,i-3) + c.substring(i+1,len)), k);
	}
}
