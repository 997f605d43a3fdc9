package com.zalvania.xgate.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * An ini file: [SECTION] headers, then key=value lines; ';' and '#' start comments. Sections and
 * their keys keep the order of the file.
 */
public class IniProperties {
	private final LinkedHashMap<String, LinkedHashMap<String, String>> sections = new LinkedHashMap<>();

	public void load(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		LinkedHashMap<String, String> section = null;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				String name = line.substring(1, line.length() - 1).trim();
				section = sections.get(name);
				if (section == null) {
					section = new LinkedHashMap<>();
					sections.put(name, section);
				}
			} else if (section != null && line.indexOf('=') > 0) {
				int eq = line.indexOf('=');
				section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		reader.close();
	}

	/**
	 * The value, or null when the section or the key is missing.
	 */
	public String getProperty(String section, String key) {
		LinkedHashMap<String, String> values = sections.get(section);
		return values == null ? null : values.get(key);
	}

	/**
	 * The keys of a section in file order; empty for a missing section.
	 */
	public ArrayList<String> getOrderedListForSection(String section) {
		LinkedHashMap<String, String> values = sections.get(section);
		return values == null ? new ArrayList<String>() : new ArrayList<String>(values.keySet());
	}

	public Iterator<String> properties(String section) {
		return getOrderedListForSection(section).iterator();
	}
}
