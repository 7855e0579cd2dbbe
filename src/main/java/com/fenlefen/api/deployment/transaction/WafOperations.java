package com.fenlefen.api.deployment.transaction;

import com.fenlefen.common.Config;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

/**
 * Installs the files of an accepted deployment transaction as the WAF update of this host
 * (VINSTDIR/conf/waf, one file per transaction file, under its original name). The files that
 * were there before are kept aside until the next install, so that rollbackUpdate can put them back.
 */
class WafOperations {

	private static File wafDirectory() {
		return new File(Config.getUserConf(), "waf");
	}

	private static File previousDirectory() {
		return new File(Config.getUserConf(), "waf.previous");
	}

	static synchronized void installUpdate(TransactionManifest manifest) throws IOException {
		File waf = wafDirectory();
		File previous = previousDirectory();
		FileUtils.deleteDirectory(previous);
		if (waf.exists()) {
			FileUtils.copyDirectory(waf, previous);
		}
		Files.createDirectories(waf.toPath());
		for (TransactionFile file : manifest.files.values()) {
			Path target = waf.toPath().resolve(new File(file.name).getName());
			Files.copy(TransactionOperations.transactionFile(manifest.id, file.id), target, StandardCopyOption.REPLACE_EXISTING);
			Trace.info(String.format("WAF update: installed %s from transaction %s", target, manifest.id));
		}
	}

	static synchronized void rollbackUpdate() throws IOException {
		File waf = wafDirectory();
		File previous = previousDirectory();
		FileUtils.deleteDirectory(waf);
		if (previous.exists()) {
			FileUtils.moveDirectory(previous, waf);
		}
		Trace.info("WAF update rolled back");
	}
}
