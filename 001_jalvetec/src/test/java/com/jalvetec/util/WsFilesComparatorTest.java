/*
 * Checks WsFilesComparator's merges of a shipped file, named with .org in these tests, into the
 * local copy. Local values win, keys found only in the shipped file are added, and the shipped
 * file is deleted afterwards. When the local file is absent, the result is an exact copy of the
 * shipped one.
 */
package com.jalvetec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WsFilesComparatorTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Writes text into a new file in the temporary folder and returns that file.
	 */
	private File write(String name, String text) throws Exception {
		File f = new File(dir.getRoot(), name);
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}

	@Test
	public void propertiesMergeAddsMissingKeysOnly() throws Exception {
		File org = write("app.properties.org", "a=shipped\nb=new\n");
		File local = write("app.properties", "a=mine\n");
		WsFilesComparator.mergePropertiesFiles(org.getPath(), local.getPath());
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(local)) {
			p.load(in);
		}
		assertEquals("mine", p.getProperty("a"));
		assertEquals("new", p.getProperty("b"));
		assertFalse(org.exists());

		File shipped = write("other.properties.org", "c=1\n");
		File copy = new File(dir.getRoot(), "other.properties");
		WsFilesComparator.mergePropertiesFiles(shipped.getPath(), copy.getPath());
		assertEquals("c=1\n", new String(Files.readAllBytes(copy.toPath())));
	}

	@Test
	public void configurationMergeAddsMissingKeysAndValues() throws Exception {
		File org = write("conf.org", "[net]\nhost=shipped\nport=161\nlist[]=b\nlist[]=a\nlist[]=c\nobjs{}=1\nobjs{}=2\n[ui]\ntheme=dark\n");
		File local = write("conf", "[net]\nhost=mine\nlist[]=c\nobjs{}=1\n");
		WsFilesComparator.mergeConfigurationFiles(org.getPath(), local.getPath());
		Map<String, Map<String, Object>> conf = new WsConfiguration(local).getConfiguration();
		assertEquals("mine", conf.get("net").get("host"));
		assertEquals("161", conf.get("net").get("port"));
		// The [] list merges the shipped b, a, c with the local c into a, b, c, without repeating
		// c.
		assertArrayEquals(new String[] { "a", "b", "c" }, (String[]) conf.get("net").get("list"));
		assertArrayEquals(new Object[] { "1", "2" }, (Object[]) conf.get("net").get("objs"));
		// A {} list stays an Object array, and the 1 present in both files isn't doubled.
		assertFalse(conf.get("net").get("objs") instanceof String[]);
		// A section that only the shipped file has is added whole.
		assertEquals("dark", conf.get("ui").get("theme"));
		assertFalse(org.exists());
	}
}
