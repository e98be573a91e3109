// Stand-in for the vendor's servers (see StubServers): the few lines of JSON reading and writing
// they need, as plain maps (LinkedHashMap), lists, strings, Long/Double numbers, booleans and null.
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		return new Json(text).value();
	}

	/** A map from key, value, key, value, ... in that order. */
	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < keysAndValues.length; k += 2) {
			m.put((String) keysAndValues[k], keysAndValues[k + 1]);
		}
		return m;
	}

	static String write(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o) {
		if (o instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
				quote(sb, (String) e.getKey());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			for (Object v : (List<?>) o) {
				if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
				write(sb, v);
			}
			sb.append(']');
		} else if (o instanceof String) {
			quote(sb, (String) o);
		} else {
			sb.append(o);
		}
	}

	private static void quote(StringBuilder sb, String str) {
		sb.append('"');
		for (char c : str.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		sb.append('"');
	}

	private Object value() {
		char c = peek();
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			i++;
			if (peek() == '}') {
				i++;
				return m;
			}
			do {
				peek();
				String key = string();
				if (peek() != ':') throw new IllegalArgumentException("':' expected at " + i);
				i++;
				m.put(key, value());
			} while (next('}'));
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			i++;
			if (peek() == ']') {
				i++;
				return l;
			}
			do {
				l.add(value());
			} while (next(']'));
			return l;
		}
		if (c == '"') return string();
		for (String word : new String[] { "true", "false", "null" }) {
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		String num = s.substring(start, i);
		if (num.isEmpty()) throw new IllegalArgumentException("value expected at " + start);
		return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
	}

	/** Skips white space and returns the next character. */
	private char peek() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
		return s.charAt(i);
	}

	/** True after a ',', false after the closing character. */
	private boolean next(char close) {
		char c = peek();
		i++;
		if (c == ',') return true;
		if (c == close) return false;
		throw new IllegalArgumentException("',' or '" + close + "' expected at " + (i - 1));
	}

	private String string() {
		if (s.charAt(i) != '"') throw new IllegalArgumentException("string expected at " + i);
		StringBuilder sb = new StringBuilder();
		for (i++; s.charAt(i) != '"'; i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				c = s.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else if ("bfnrt".indexOf(c) >= 0) {
					c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
				}
			}
			sb.append(c);
		}
		i++;
		return sb.toString();
	}
}
