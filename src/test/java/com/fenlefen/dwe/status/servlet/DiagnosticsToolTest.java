/*
 * Each test builds an instance folder under a temporary directory, points VINSTDIR at it, runs the
 * diagnostics tool, and reads back the entry names of out.zip. Entry names are the full paths of
 * the collected files, so they compare directly with the paths the test wrote. Entries whose names
 * contain trace_ are dropped, because a trace of the run itself may appear. The last test instead
 * gives the tool an output stream that fails on every write and expects the IOException to reach
 * the caller.
 */
package com.fenlefen.dwe.status.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The diagnostics command zips today's trace files, the instance configuration and the JVM crash
 * logs into VINSTDIR/out.zip.
 */
public class DiagnosticsToolTest {
	@TempDir
	Path dir;

	@Test
	public void zipsTodaysTracesConfigurationAndCrashLogs() throws Exception {
		Files.createDirectories(dir.resolve("trace"));
		Files.createDirectories(dir.resolve("conf/es"));
		Path today = Files.writeString(dir.resolve("trace/today.trc"), "today");
		Path old = Files.writeString(dir.resolve("trace/old.trc"), "old");
		// Three days back puts this trace outside today, so it must be left out while today.trc is
		// kept.
		old.toFile().setLastModified(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
		Path conf = Files.writeString(dir.resolve("conf/es/sec.xml"), "<entityStoreData/>");
		Path crash = Files.writeString(dir.resolve("hs_err_pid42.log"), "crash");
		// Neither a trace, the configuration nor a crash log, so this file must not be archived.
		Files.writeString(dir.resolve("other.log"), "not collected");
		System.setProperty("VINSTDIR", dir.toString());

		DiagnosticsTool.main(new String[0]);

		Set<String> names = new TreeSet<String>();
		try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(dir.resolve("out.zip")))) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
				names.add(e.getName());
				// Entry names are paths on disk, so the content of each entry other than a trace
				// is checked against the file it names.
				if (!e.getName().contains("trace_"))
					assertEquals(Files.readString(Path.of(e.getName())), new String(zin.readAllBytes()));
			}
		}
		// the trace of this run, if one was opened, is one of today's traces too
		names.removeIf(n -> n.contains("trace_"));
		assertEquals(new TreeSet<String>(Set.of(today.toString(), conf.toString(), crash.toString())), names);
	}

	@Test
	public void zipsConfigurationWithoutATraceFolder() throws Exception {
		Files.createDirectories(dir.resolve("conf/es"));
		Path conf = Files.writeString(dir.resolve("conf/es/sec.xml"), "<entityStoreData/>");
		System.setProperty("VINSTDIR", dir.toString());

		DiagnosticsTool.main(new String[0]);

		Set<String> names = new TreeSet<String>();
		try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(dir.resolve("out.zip")))) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null;)
				names.add(e.getName());
		}
		names.removeIf(n -> n.contains("trace_"));
		// With no trace folder, only the configuration file is left to collect.
		assertEquals(Set.of(conf.toString()), names);
	}

	@Test
	public void failedWriteOfTheArchiveReachesTheCaller() throws Exception {
		Files.createDirectories(dir.resolve("conf/es"));
		Files.writeString(dir.resolve("conf/es/sec.xml"), "<entityStoreData/>");
		System.setProperty("VINSTDIR", dir.toString());
		// the browser that asked for the archive has gone away
		OutputStream closedConnection = new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("Broken pipe");
			}
		};

		assertThrows(IOException.class, () -> new DiagnosticsTool(closedConnection).archiveFiles());
	}
}
