package com.tordetro.services;

import com.tordetro.initializer.EmbeddedJetty;
import com.tordetro.logger.CustomLogger;
import com.tordetro.util.FileUtil;
import com.tordetro.util.SelfSignedHttps;
import com.tordetro.util.TLSHttpsRequestor;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The agent's own maintenance: upgrade, restart, reboot, commands and the CData driver files.
 */
@Service
public class SawsUpgradeService {

	private static final CustomLogger logger = CustomLogger.getLogger(SawsUpgradeService.class);

	// Where a downloaded build of the agent is written (SelfSignedHttps / TLSHttpsRequestor downloadFile)
	public static String TEMP_SAWS_FILE = "./saws-update.jar";

	// The folder of the CData JDBC driver jars, on the agent's classpath
	public static final String CDATA_DRIVER_FOLDER = "./drivers";

	@Value("${https.cert.type}")
	private String certType;

	@Value("${saws.update.download.url}")
	private String sawsDownloadUrl;

	@Value("${cdata.libs.download.url}")
	private String cdataLibsDownloadUrl;

	// Downloads the new build into TEMP_SAWS_FILE, marks the agent in maintenance and reboots into it
	public void upgradeSaws() throws Exception {
		download(sawsDownloadUrl);
		FileUtil.setSAWSMaintenaceFlagToTrue();
		rebootSaws();
	}

	// Left for the job poller, which runs the update once the agent is idle
	public void scheduleSAWSUpdate() {
		EmbeddedJetty.SCHEDULE_UPDATE = true;
		logger.info("SAWS update scheduled for when the agent is idle");
	}

	// Stops and starts the embedded server in this process
	public void restartSaws() {
		runDetached(() -> {
			EmbeddedJetty.stopServer();
			EmbeddedJetty.startServer();
		});
	}

	// Stops the server and ends the process; the service wrapper starts it again
	public void rebootSaws() {
		runDetached(() -> {
			EmbeddedJetty.stopServer();
			System.exit(0);
		});
	}

	public static void executeCMD(String command) throws Exception {
		boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
		Process process = new ProcessBuilder(isWindows ? new String[] { "cmd", "/c", command } : new String[] { "sh", "-c", command })
				.redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		logger.info("Command exited with " + process.waitFor() + ": " + output);
	}

	public void scheduleUpdateCDataLibs() throws Exception {
		FileUtil.setConfigurationProperty("cdata.driver.update.planned", "true");
	}

	// Downloads the zip of the CData driver jars and unpacks it into the driver folder
	public void downloadNewCdataLibs() throws Exception {
		download(cdataLibsDownloadUrl);
		File driverFolder = new File(CDATA_DRIVER_FOLDER);
		driverFolder.mkdirs();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(TEMP_SAWS_FILE))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				Path target = driverFolder.toPath().resolve(new File(entry.getName()).getName());
				if (!entry.isDirectory()) {
					Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Files.delete(Path.of(TEMP_SAWS_FILE));
		FileUtil.setConfigurationProperty("cdata.driver.update.planned", "false");
		logger.info("CData drivers updated in " + CDATA_DRIVER_FOLDER);
	}

	private void download(String url) throws Exception {
		Object[] values = { FileUtil.getAPIkey() };
		Object[] names = { "token" };
		String result = "caSigned".equalsIgnoreCase(certType) ? TLSHttpsRequestor.downloadFile(url, values, names)
				: SelfSignedHttps.downloadFileNew(url, values, names);
		if (!"SUCCESS".equals(result)) {
			throw new Exception("Download failed: " + url);
		}
	}

	private interface Step {
		void run() throws Exception;
	}

	// After a moment, so that the request that asked for it gets its answer first
	private static void runDetached(Step step) {
		new Thread(() -> {
			try {
				Thread.sleep(1000);
				step.run();
			} catch (Exception e) {
				logger.error("Restart failed: ", e.getMessage());
			}
		}).start();
	}
}
