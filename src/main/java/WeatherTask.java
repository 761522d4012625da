/*
 * Fetches a forecast page over HTTP when run by a Timer, pulls the city name and two periods'
 * values out of its text by searching for fixed labels and markers, and passes them to ScrWeather.
 * The page is kept as one char per byte so that label searches work on the raw bytes. extractValue
 * re-decodes selected fields from those bytes as Windows-1251. Results go into a Hashtable under
 * short keys. Because Hashtable.put rejects null, one label that is not found aborts the whole
 * update into the catch.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class WeatherTask extends TimerTask {
	
	private String cityCode;
	
	public WeatherTask(String cityCode) {
		this.cityCode = cityCode;
	}
	
	public final void run() {
		HttpConnection conn = null;
		InputStream is = null;
		try {
			// The city code becomes the page name in the request path.
			String url = "http://pda.gismeteo.ru/" + cityCode + ".htm";
			conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
			conn.setRequestMethod(HttpConnection.GET);
			
			int respCode;
			// Any status other than 200 jumps to the catch, so nothing reaches ScrWeather.
			if ((respCode = conn.getResponseCode()) != HttpConnection.HTTP_OK) {
				throw new Exception("Server error: " + respCode);
			}
			is = conn.openInputStream();
			
			StringBuffer html = new StringBuffer();
			
			int ch;
			while ( (ch = is.read()) != (-1) ) {
				// Each byte becomes one char in the range 0 to 255. Char positions therefore match
				// byte positions, and extractValue can later recover the exact bytes.
				html.append((char) (ch & 0xff));
			}
			String web = html.toString();
			
			Hashtable data = new Hashtable();
			
			final String W1251 = "WINDOWS-1251";
			final String T1 = "Gismeteo.Ru</a></td>";
			final String T2 = "/000";
			
			// Labels are matched against the raw page bytes, one byte per char
			final String RUS_DEN = new String(new char[] {'\u00c4', '\u00e0', '\u00e2', '\u00eb', '\u00e5', '\u00ed', '\u00e8', '\u00e5'});
			final String RUS_TDN = new String(new char[] {'\u00c4', '\u00ed', '\u00e5', '\u00ec'});
			final String RUS_TNT = new String(new char[] {'\u00cd', '\u00ee', '\u00f7', '\u00fc', '\u00fe'});
			final String RUS_OBL = new String(new char[] {'\u00ce', '\u00e1', '\u00eb', '\u00e0', '\u00f7', '\u00ed', '\u00ee', '\u00f1', '\u00f2', '\u00fc'});
			final String RUS_VTR = new String(new char[] {'\u00c2', '\u00e5', '\u00f2', '\u00e5', '\u00f0'});
			final String RUS_VLZ = new String(new char[] {'\u00c2', '\u00eb', '\u00e0', '\u00e6', '\u00ed', '\u00ee', '\u00f1', '\u00f2', '\u00fc'});
			
			data.put("city", extractValue(web, "class=big><center>", null, 1, '<', W1251));
			
			// toSkip selects the period: 1 takes the text after the first marker that follows the
			// label, and 2 takes the text after the second.
			data.put("d1", extractValue(web, T1, "align=center>", 1, '<', null));
			data.put("d1t", extractValue(web, RUS_TDN, "align=center>", 1, '<', null));
			data.put("n1t", extractValue(web, RUS_TNT, "align=center>", 1, '<', null));
			data.put("d1o", extractValue(web, RUS_OBL, T2, 1, '.', W1251));
			data.put("p1", extractValue(web, RUS_DEN, "align=center>", 1, '<', null));
			data.put("h1", extractValue(web, RUS_VLZ, "align=center>", 1, '<', null));
			// The wind value ends at '/' rather than '<', so it can still contain a '<br>' and a
			// trailing '<', which the next two lines rewrite.
			String w1r = extractValue(web, RUS_VTR, "align=center>", 1, '/', W1251);
			w1r = replaceFirst(w1r, "<br>", " ");
			// If the decoded wind text lacks that literal word, the first remaining '<' is
			// replaced by the unit text. Otherwise the '<' is simply removed.
			w1r = w1r.indexOf("штиль") == (-1) ? replaceFirst(w1r, "<", "м/с") : replaceFirst(w1r, "<", "");
			data.put("w1", w1r);
			
			data.put("d2", extractValue(web, T1, "align=center>", 2, '<', null));
			data.put("d2t", extractValue(web, RUS_TDN, "align=center>", 2, '<', null));
			data.put("n2t", extractValue(web, RUS_TNT, "align=center>", 2, '<', null));
			data.put("d2o", extractValue(web, RUS_OBL, T2, 2, '.', W1251));
			data.put("p2", extractValue(web, RUS_DEN, "align=center>", 2, '<', null));
			data.put("h2", extractValue(web, RUS_VLZ, "align=center>", 2, '<', null));
			String w2r = extractValue(web, RUS_VTR, "align=center>", 2, '/', W1251);
			w2r = replaceFirst(w2r, "<br>", " ");
			w2r = w2r.indexOf("штиль") == (-1) ? replaceFirst(w2r, "<", "м/с") : replaceFirst(w2r, "<", "");
			data.put("w2", w2r);
			
			// Images for the two keys are loaded before the full table is handed over.
			ScrWeather.loadImages((String) data.get("d1o"), (String) data.get("d2o"));
			ScrWeather.setWeather(data);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// the stream and the connection are closed here, after a failed answer or read too
			if (is != null) try { is.close(); } catch (Exception f) { }
			if (conn != null) try { conn.close(); } catch (Exception f) { }
		}
	}
	
	/**
	 * Locates from, then steps past toSkip occurrences of to (skipped when to is null), and
	 * collects chars up to the first endChar. For example, with src "L:x>y>42<", from "L:", to
	 * ">", toSkip 2 and endChar '<', i goes to 2, then 4, then 6, and the result is "42". Returns
	 * null if from, any to, or endChar is missing.
	 */
	private static String extractValue(String src, String from, String to, int toSkip, char endChar, String enc) throws UnsupportedEncodingException {
        int i = -1;
		if ((i = src.indexOf(from)) == (-1)) return null;
		i += from.length();
		if ((to != null)) {
	        for (int j = 0; j < toSkip; j++) {
				if ((i = src.indexOf(to, i)) == (-1)) return null;
				i += to.length();
	        }
		}
    	char ch;
        StringBuffer buf = new StringBuffer();
        ByteArrayOutputStream bbuf = new ByteArrayOutputStream();
    	while ( i < src.length()) {
			if ((ch = src.charAt(i++)) == endChar) {
				if (enc == null) return buf.toString();
				return new String(bbuf.toByteArray(), enc);
			}
        	buf.append(ch);
        	// The low bytes are kept alongside the chars so that, when enc is given, the original
        	// page bytes are decoded with that charset.
        	bbuf.write(ch & 0xff);
    	}
    	return null;
	}
	
	/**
	 * Replaces only the first literal match and returns src unchanged when from is absent. For
	 * example, "a<br>b" with "<br>" and " " gives "a b".
	 */
	private static String replaceFirst(String src, String from, String to) {
		int i;
		if ((i = src.indexOf(from)) == (-1)) return src;
		return (new StringBuffer(src.substring(0, i))).append(to).append(src.substring(i + from.length(), src.length())).toString();
	}
	
}
