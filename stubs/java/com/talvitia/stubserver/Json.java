/*
 * Parses by recursive descent with one cursor per Json instance, so each instance serves one
 * parse. Objects keep their key order, whole numbers become Long and other numbers Double. write
 * turns the same types back into text, escaping quotes, backslashes and control characters.
 */
package com.talvitia.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the JSON library of the app's own server: reads JSON text into Map/List/String/Long/Double and
 * writes them back. Plain JVM code, so the server runs outside Android (org.json is Android's here).
 */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String s) {
		return new Json(s).value();
	}

	private void ws() {
		while (i < s.length() && s.charAt(i) <= ' ') i++;
	}

	private Object value() {
		ws();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			i++;
			ws();
			if (s.charAt(i) == '}') { i++; return m; }
			do {
				String k = (String) value();
				ws();
				i++;
				m.put(k, value());
				ws();
			} while (s.charAt(i++) == ',');
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			i++;
			ws();
			if (s.charAt(i) == ']') { i++; return l; }
			do {
				l.add(value());
				ws();
			} while (s.charAt(i++) == ',');
			return l;
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			i++;
			for (char d; (d = s.charAt(i++)) != '"';) {
				if (d == '\\') {
					d = s.charAt(i++);
					if (d == 'u') {
						d = (char) Integer.parseInt(s.substring(i, i + 4), 16);
						i += 4;
					} else if ("bfnrt".indexOf(d) >= 0) {
						d = "\b\f\n\r\t".charAt("bfnrt".indexOf(d));
					}
				}
				b.append(d);
			}
			return b.toString();
		}
		int j = i;
		while (i < s.length() && "+-0123456789.eEtrufalsn".indexOf(s.charAt(i)) >= 0) i++;
		String t = s.substring(j, i);
		if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
		if (t.equals("null")) return null;
		return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
	}

	static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(o, b);
		return b.toString();
	}

	private static void write(Object o, StringBuilder b) {
		if (o instanceof Map) {
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (b.charAt(b.length() - 1) != '{') b.append(',');
				write(e.getKey().toString(), b);
				b.append(':');
				write(e.getValue(), b);
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			for (Object v : (List<?>) o) {
				if (b.charAt(b.length() - 1) != '[') b.append(',');
				write(v, b);
			}
			b.append(']');
		} else if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		} else {
			b.append(o);
		}
	}
}
