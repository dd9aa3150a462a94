/*
 * Checks three utility rules. ID equality and hashing go by numeric value, whatever boxed type
 * built the ID. IPAddressRange iterates from the lower end to the higher, whichever order the ends
 * are given in. ZipUtils lists entries in archive order and extracts them, reporting progress per
 * entry. The zip archive lives in a JUnit temporary folder that the rule deletes after each test.
 */
package com.jalvetec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalvetec.discovery.IPAddressRange;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilRulesTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void idsAreEqualByValueAndPrintBare() {
		assertEquals(new ID(Integer.valueOf(7)), new ID(Long.valueOf(7)));
		assertEquals(new ID(Integer.valueOf(7)).hashCode(), new ID(Long.valueOf(7)).hashCode());
		assertFalse(new ID(7).equals(new ID(8)));
		// toString is the bare number, so an ID can be put straight into SQL text.
		assertEquals("WHERE ID=7", "WHERE ID=" + new ID(7));
	}

	@Test
	public void addressRangeWalksBothEndsInAnyOrder() throws Exception {
		assertEquals(List.of("10.0.0.254", "10.0.0.255", "10.0.1.0", "10.0.1.1"), walk("10.0.1.1", "10.0.0.254"));
		assertEquals(List.of("127.0.0.3"), walk("127.0.0.3", "127.0.0.3"));
	}

	private static List<String> walk(String a, String b) throws Exception {
		List<String> out = new ArrayList<String>();
		// IPAddressRange is iterable, giving one InetAddress per address.
		for (InetAddress address : new IPAddressRange(a, b))
			out.add(address.getHostAddress());
		return out;
	}

	@Test
	public void zipListsAndExtractsEntries() throws Exception {
		File zip = new File(dir.getRoot(), "backup.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("users.sql"));
			out.write("INSERT INTO users VALUES (1);".getBytes());
			out.putNextEntry(new ZipEntry("blobs/1.bin"));
			out.write(new byte[] { 1, 2 });
		}
		assertArrayEquals(new String[] { "users.sql", "blobs/1.bin" }, ZipUtils.list(zip.getPath()));
		List<Long> overall = new ArrayList<Long>();
		ZipUtils.unzip(zip.getPath(), dir.getRoot().getPath(), new WsProgressListener() {
			public void start(String message, int max) {
			}

			public void progressUpdate(String message, long current, long maxCurrent, long overallDone, long overallMax) {
				overall.add(overallDone * 100 / overallMax);
			}

			public void end(String reason, boolean success) {
			}
		});
		assertEquals("INSERT INTO users VALUES (1);", new String(Files.readAllBytes(new File(dir.getRoot(), "users.sql").toPath())));
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(new File(dir.getRoot(), "blobs/1.bin").toPath()));
		// By size, the first entry is 29 bytes of 31 and would give 93 first; 50 then 100 shows
		// that progress counts entries. Multiplying by 100 before the long division keeps 1 of 2
		// from becoming 0.
		assertEquals(List.of(50L, 100L), overall);
	}
}
