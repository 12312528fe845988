// Stand-in for the app's CRM server: evaluates the SQL-like criteria strings the app sends against stored records.
package com.velnorel.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A criteria string such as {@code (1=1) and (accountName like '%abc%') order by &createdOn desc}: conditions joined by
 * and/or/not, in () or {}, comparing fields, quoted strings and numbers with = != <> > >= < <=, like, [not] in (...),
 * is [not] null; an optional trailing order by. Empty criteria match every record.
 */
class Criteria {

	private static final Pattern TOKEN = Pattern.compile(
			"\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_$&][\\w$.&-]*|<>|!=|>=|<=|[=<>(){},])");

	private final List<String> tokens = new ArrayList<String>();
	private int pos;
	private JsonObject record;
	private String orderField;
	private boolean descending;

	Criteria(String text) {
		String where = text == null ? "" : text.trim();
		Matcher order = Pattern.compile("(?i)\\border\\s+by\\s+&?([\\w$.]+)(?:\\s+(asc|desc))?\\s*$").matcher(where);
		if (order.find()) {
			orderField = order.group(1);
			descending = "desc".equalsIgnoreCase(order.group(2));
			where = where.substring(0, order.start());
		}
		Matcher m = TOKEN.matcher(where);
		int at = 0;
		while (at < where.length() && m.find(at) && m.start() == at) {
			tokens.add(m.group(1));
			at = m.end();
		}
		if (!where.substring(at).trim().isEmpty()) {
			throw new IllegalArgumentException("bad criteria near: " + where.substring(at));
		}
	}

	/** The records that match, in the criteria's order. */
	List<JsonObject> filter(Iterable<JsonElement> records) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : records) {
			if (matches(e.getAsJsonObject())) {
				out.add(e.getAsJsonObject());
			}
		}
		if (orderField != null) {
			Collections.sort(out, new Comparator<JsonObject>() {
				@Override
				public int compare(JsonObject a, JsonObject b) {
					int c = compareValues(value(a, orderField), value(b, orderField));
					return descending ? -c : c;
				}
			});
		}
		return out;
	}

	boolean matches(JsonObject rec) {
		if (tokens.isEmpty()) {
			return true;
		}
		record = rec;
		pos = 0;
		boolean result = or();
		if (pos != tokens.size()) {
			throw new IllegalArgumentException("unexpected " + tokens.get(pos));
		}
		return result;
	}

	private boolean or() {
		boolean v = and();
		while (peekWord("or")) {
			pos++;
			v = and() | v;
		}
		return v;
	}

	private boolean and() {
		boolean v = unary();
		while (peekWord("and")) {
			pos++;
			v = unary() & v;
		}
		return v;
	}

	private boolean unary() {
		if (peekWord("not")) {
			pos++;
			return !unary();
		}
		String t = tokens.get(pos);
		if (t.equals("(") || t.equals("{")) {
			pos++;
			boolean v = or();
			pos++;
			return v;
		}
		return comparison();
	}

	private boolean comparison() {
		String left = operand(tokens.get(pos++));
		String op = tokens.get(pos++).toLowerCase(Locale.ROOT);
		if (op.equals("is")) {
			boolean not = peekWord("not");
			if (not) {
				pos++;
			}
			pos++; // null
			return (left == null || left.isEmpty()) != not;
		}
		boolean not = false;
		if (op.equals("not")) {
			not = true;
			op = tokens.get(pos++).toLowerCase(Locale.ROOT);
		}
		if (op.equals("in")) {
			pos++; // (
			boolean found = false;
			while (!tokens.get(pos).equals(")")) {
				String item = operand(tokens.get(pos++));
				found |= compareValues(left, item) == 0;
				if (tokens.get(pos).equals(",")) {
					pos++;
				}
			}
			pos++;
			return found != not;
		}
		String right = operand(tokens.get(pos++));
		if (op.equals("like")) {
			String regex = ("\\Q" + right + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
			return (left != null && left.matches("(?s)" + regex)) != not;
		}
		int c = compareValues(left, right);
		switch (op) {
		case "=":
			return c == 0;
		case "!=":
		case "<>":
			return c != 0;
		case ">":
			return c > 0;
		case ">=":
			return c >= 0;
		case "<":
			return c < 0;
		default:
			return c <= 0;
		}
	}

	private String operand(String t) {
		if (t.startsWith("'")) {
			return t.substring(1, t.length() - 1).replace("''", "'");
		}
		if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-') {
			return t;
		}
		return value(record, t.replace("&", ""));
	}

	private boolean peekWord(String word) {
		return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
	}

	/** A record's field as text ("" when absent); "<field>-value" holds a pick list's or lookup's value. */
	static String value(JsonObject rec, String field) {
		JsonElement v = rec.has(field + "-value") ? rec.get(field + "-value") : rec.get(field);
		return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
	}

	static int compareValues(String a, String b) {
		a = a == null ? "" : a;
		b = b == null ? "" : b;
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}
}
