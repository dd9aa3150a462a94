/*
 * Reads zip archives through java.util.zip.ZipFile: list returns the entry names in the archive's
 * order, and unzip writes each entry under a destination directory, reporting its progress to an
 * optional WsProgressListener.
 */
package com.jalvetec.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lists and extracts zip archives.
 */
public class ZipUtils {

	public static String[] list(String zipFile) throws IOException {
		List<String> names = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				names.add(entries.nextElement().getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	public static void unzip(String zipFile, String destDir, WsProgressListener listener) throws IOException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			int count = zip.size();
			if (listener != null)
				listener.start("Extracting " + zipFile, count);
			int done = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destDir, entry.getName());
				// Both paths are made canonical before the prefix test, so a name such as "../x"
				// that resolves outside destDir stops the extraction with an IOException; entries
				// written before it stay on disk.
				if (!target.getCanonicalFile().toPath().startsWith(new File(destDir).getCanonicalFile().toPath()))
					throw new IOException("Entry outside " + destDir + ": " + entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Parents are made for every file, since an archive need not hold a directory
					// entry before the files inside it.
					target.getParentFile().mkdirs();
					try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
						byte[] buf = new byte[8192];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					}
				}
				// Each entry counts as one whole step: with 3 entries the overall progress goes
				// 1/3, 2/3, 3/3, and Math.max keeps the overall maximum at least 1.
				done++;
				if (listener != null)
					listener.progressUpdate(entry.getName(), 1, 1, done, Math.max(count, 1));
			}
			if (listener != null)
				listener.end("Extracted " + zipFile, true);
		}
	}
}
