/*
 * Writes each listed file into one new zip at zipFile, under its base name without directories,
 * copying 4 KB at a time.
 */
package com.rentetra.android.loginbox.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the given files, each under its own name, into one zip file.
 */
public class ZipCompress {

	private final String[] files;
	private final String zipFile;

	public ZipCompress(String[] files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	public void zip() {
		byte[] buffer = new byte[4096];
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
			for (String file : files) {
				InputStream in = new FileInputStream(file);
				// Two paths with the same base name give a duplicate entry, so putNextEntry throws
				// a ZipException, which ends the loop.
				out.putNextEntry(new ZipEntry(new File(file).getName()));
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				in.close();
				out.closeEntry();
			}
			out.close();
		} catch (IOException e) {
			// Failures only print a trace; zip() returns normally either way.
			e.printStackTrace();
		}
	}
}
