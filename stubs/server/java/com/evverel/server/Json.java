/*
 * Small working replacement of a JSON library for the Evverel backend replacement:
 * values are LinkedHashMap (object), List (array), String, Number, Boolean or null,
 * and write() turns them into JSON text.
 */
package com.evverel.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Json {

	/*
	 * builds an object from key, value, key, value, ...
	 */
	public static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for(int i = 0; i + 1 < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i+1]);
		}
		return m;
	}

	public static List<Object> arr(Object... values) {
		List<Object> l = new ArrayList<Object>();
		for(Object v : values) {
			l.add(v);
		}
		return l;
	}

	public static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder sb, Object value) {
		if(value == null) {
			sb.append("null");
		}
		else if(value instanceof String) {
			quote(sb, (String) value);
		}
		else if(value instanceof Number || value instanceof Boolean) {
			sb.append(value.toString());
		}
		else if(value instanceof Map) {
			sb.append('{');
			Iterator<Map.Entry<String, Object>> it = ((Map<String, Object>) value).entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, Object> e = it.next();
				quote(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
				if(it.hasNext()) sb.append(',');
			}
			sb.append('}');
		}
		else if(value instanceof List) {
			sb.append('[');
			List<Object> l = (List<Object>) value;
			for(int i = 0; i < l.size(); i++) {
				if(i > 0) sb.append(',');
				write(sb, l.get(i));
			}
			sb.append(']');
		}
		else {
			quote(sb, value.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if(c < 0x20 || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04x", (int) c));
					}
					else {
						sb.append(c);
					}
			}
		}
		sb.append('"');
	}
}
