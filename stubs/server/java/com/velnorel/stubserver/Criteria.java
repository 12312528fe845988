// Stand-in for the app's CRM server: evaluates the SQL-like criteria strings the app sends against stored records.
package com.velnorel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A criteria string such as {@code (1=1) and (accountName like '%abc%') order by &createdOn desc}: conditions joined by
 * and/or/not, in () or {}, comparing fields, quoted strings and numbers with = != <> > >= < <=, like, [not] in (...),
 * is [not] null (also written "{ is null }", and "{not in (...)}"), exists Entity[conditions] (a sub-query over another entity's records, where ^.f is
 * the outer record's field f), the app's one raw "{YEARWEEK(...)}" form (this week); an optional trailing order by of one or more
 * keys ("quickCode {is null},quickCode,accountId asc"). Empty criteria match every record.
 */
class Criteria {

	private static final Pattern TOKEN = Pattern.compile(
			"\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|(?:\\^\\.)?[A-Za-z_$&][\\w$.&-]*|<>|!=|>=|<=|[=<>(){},\\[\\]])");
	private static final Pattern YEARWEEK = Pattern.compile(
			"\\{YEARWEEK\\(date_format\\(\\}(\\w+)\\{,'%Y-%m-%d'\\)\\) = YEARWEEK\\(now\\(\\)\\)\\}");

	private final List<String> tokens;
	private final JsonObject allRecords;
	private int pos;
	private JsonObject record;
	private JsonObject outer;
	private final List<String[]> orderKeys = new ArrayList<String[]>();

	/** allRecords: data.records, the entities an exists sub-query may name. */
	Criteria(String text, JsonObject allRecords) {
		this.allRecords = allRecords;
		this.tokens = new ArrayList<String>();
		String where = text == null ? "" : text.trim().replaceAll("(?i)\\{\\s*(is\\s+(?:not\\s+)?null|(?:not\\s+)?in\\s*\\([^)]*\\))\\s*\\}", " $1 ");
		Matcher week = YEARWEEK.matcher(where);
		if (week.find()) {
			Calendar sunday = Calendar.getInstance();
			sunday.add(Calendar.DAY_OF_MONTH, 1 - sunday.get(Calendar.DAY_OF_WEEK));
			String start = new SimpleDateFormat("yyyy-MM-dd").format(sunday.getTime());
			sunday.add(Calendar.DAY_OF_MONTH, 7);
			where = week.replaceFirst("(" + week.group(1) + " >= '" + start + "' and " + week.group(1) + " < '"
					+ new SimpleDateFormat("yyyy-MM-dd").format(sunday.getTime()) + "')");
		}
		Matcher order = Pattern.compile("(?i)\\border\\s+by\\s+(.+)$").matcher(where);
		if (order.find()) {
			for (String key : order.group(1).split(",")) {
				Matcher k = Pattern.compile("(?i)&?([\\w$.]+)(\\s+is\\s+(?:not\\s+)?null)?(?:\\s+(asc|desc))?").matcher(key.trim());
				k.matches();
				orderKeys.add(new String[] { k.group(1), k.group(2), k.group(3) });
			}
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

	private Criteria(List<String> tokens, JsonObject allRecords) {
		this.tokens = tokens;
		this.allRecords = allRecords;
	}

	/** The records that match, in the criteria's order. */
	List<JsonObject> filter(Iterable<JsonElement> records) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : records) {
			if (matches(e.getAsJsonObject())) {
				out.add(e.getAsJsonObject());
			}
		}
		Collections.sort(out, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				for (String[] key : orderKeys) {
					String va = value(a, key[0]);
					String vb = value(b, key[0]);
					if (key[1] != null) { // "f is null": records with f come first
						va = va.isEmpty() ? "1" : "0";
						vb = vb.isEmpty() ? "1" : "0";
					}
					int c = compareValues(va, vb);
					if (c != 0) {
						return "desc".equalsIgnoreCase(key[2]) ? -c : c;
					}
				}
				return 0;
			}
		});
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
		if (t.equalsIgnoreCase("exists")) {
			JsonArray others = allRecords.getAsJsonArray(tokens.get(pos + 1));
			int end = pos + tokens.subList(pos, tokens.size()).indexOf("]");
			Criteria sub = new Criteria(tokens.subList(pos + 3, end), allRecords);
			pos = end + 1;
			if (others != null) {
				for (JsonElement e : others) {
					sub.outer = record;
					if (sub.matches(e.getAsJsonObject())) {
						return true;
					}
				}
			}
			return false;
		}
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
		return t.startsWith("^.") ? value(outer, t.substring(2)) : value(record, t.replace("&", ""));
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
