package com.ibm.jvm.dump.format;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * A C type of the dumped JVM, as its typedefs text describes it: lines of
 * "struct name size" and "field name offset type", where type is u1, u2, u4, u8 or a struct name,
 * optionally followed by [count] for an array.
 */
public class CType {
	/**
	 * load replaces this map as a whole, so find sees only the builtins until load succeeds.
	 */
	static HashMap types = builtins();

	String name;
	int size;
	HashMap fields = new HashMap();
	/**
	 * The element type of an array, null for any other type.
	 */
	CType element;

	/**
	 * A field of a struct; its type is looked up by name when the field is used.
	 */
	static class Field {
		long offset;
		String type;
		int count;

		Field(long offset, String type, int count) {
			this.offset = offset;
			this.type = type;
			this.count = count;
		}
	}

	CType(String name, int size) {
		this.name = name;
		this.size = size;
	}

	/**
	 * An array of u4 with count 32 is named "u4[32]" and is 128 bytes.
	 */
	CType(CType element, int count) {
		this(element.name + "[" + count + "]", element.size * count);
		this.element = element;
	}

	static HashMap builtins() {
		HashMap map = new HashMap();
		// Sizes 1, 2, 4 and 8 give u1, u2, u4 and u8.
		for (int size = 1; size <= 8; size *= 2) {
			map.put("u" + size, new CType("u" + size, size));
		}
		return map;
	}

	/**
	 * @return the type of that name, or null when it is unknown
	 */
	public static CType find(String name) {
		return (CType)types.get(name);
	}

	/**
	 * Parses a typedefs text and makes its types the known ones.
	 */
	public static void load(String typedefs) {
		// Parsing starts from fresh builtins, so earlier loaded structs are dropped. A bad line
		// throws before the assignment at the end, leaving the previous types in place.
		HashMap loaded = builtins();
		CType current = null;
		StringTokenizer lines = new StringTokenizer(typedefs, "\n");
		while (lines.hasMoreTokens()) {
			// trim also drops the NUL padding after the text
			StringTokenizer words = new StringTokenizer(lines.nextToken().trim());
			if (!words.hasMoreTokens()) {
				continue;
			}
			String kind = words.nextToken();
			String name = words.nextToken();
			if (kind.equals("struct")) {
				current = new CType(name, Integer.parseInt(words.nextToken()));
				loaded.put(name, current);
			} else if (kind.equals("field") && current != null) {
				long offset = Long.parseLong(words.nextToken());
				String type = words.nextToken();
				int count = 0;
				int bracket = type.indexOf('[');
				// "u4[32]" gives type u4 and count 32. A count of 0 marks a field that is not an
				// array.
				if (bracket > 0) {
					count = Integer.parseInt(type.substring(bracket + 1, type.indexOf(']')));
					type = type.substring(0, bracket);
				}
				current.fields.put(name, new Field(offset, type, count));
			} else {
				throw new IllegalArgumentException("Bad typedefs line: " + kind + " " + name);
			}
		}
		types = loaded;
	}
}
