package com.tordetro.services;

import com.tordetro.dto.FileInfo;
import com.tordetro.logger.CustomLogger;
import com.tordetro.util.FileUtil;
import com.tordetro.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.simple.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * The files of a folder on the agent's machine: uploads (a zip is extracted), listing and deletion.
 */
@Service
public class FileUploadService {

	private static final CustomLogger logger = CustomLogger.getLogger(FileUploadService.class);

	// Where the templates of uploaded Excel files are recorded (a JSON object despite its name), as /downloadFile reads it
	private static final String DYNAMIC_TEMPLATES = "preservedExcel/dynamicFileTemplate.properties";

	// Stores the file as folder/<its name>; returns that name
	public String upload(String folder, MultipartFile file, String templateFilename, String executeScript, String updateProps)
			throws Exception {
		try (InputStream in = file.getInputStream()) {
			return store(folder, new File(file.getOriginalFilename()).getName(), in, templateFilename, executeScript, updateProps);
		}
	}

	// Extracts the zip's files into the folder; returns their names, comma-separated
	public String unzip(String folder, MultipartFile file, String templateFilename, String executeScript, String updateProps)
			throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(file.getInputStream())) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (!entry.isDirectory()) {
					names.add(store(folder, new File(entry.getName()).getName(), zip, templateFilename, executeScript, updateProps));
				}
			}
		}
		return String.join(",", names);
	}

	private String store(String folder, String name, InputStream content, String templateFilename, String executeScript,
			String updateProps) throws Exception {
		if (!FileUtil.isInsideFolder(folder, ".")) {
			throw new IllegalArgumentException("Not a folder of the agent: " + folder);
		}
		Path target = Files.createDirectories(Path.of(folder)).resolve(name);
		Files.copy(content, target, StandardCopyOption.REPLACE_EXISTING);
		logger.info("Stored file ", target);
		if ("true".equalsIgnoreCase(updateProps) && Util.isNotNullOrEmpty(templateFilename)) {
			recordTemplate(folder, name, templateFilename);
		}
		String scriptPath = FileUtil.getScriptPath();
		if ("true".equalsIgnoreCase(executeScript) && FileUtil.isExcel(name) && Util.isNotNullOrEmpty(scriptPath)) {
			SawsUpgradeService.executeCMD(scriptPath + " \"" + target.toAbsolutePath() + "\"");
		}
		return name;
	}

	@SuppressWarnings("unchecked")
	private void recordTemplate(String folder, String name, String templateFilename) throws IOException {
		String templatesFile = folder + "/" + DYNAMIC_TEMPLATES;
		JSONObject templates = FileUtil.fileExists(templatesFile) ? FileUtil.readFileAsJsonObject(templatesFile) : new JSONObject();
		templates.put(name.toUpperCase(), templateFilename);
		FileUtil.writeJsonToFileUpdated(templatesFile, templates);
	}

	// The folder's files, never null
	public List<FileInfo> getAllFiles(String directory, List<FileInfo> resultList) {
		File[] files = Util.isNullOrEmpty(directory) || !FileUtil.isInsideFolder(directory, ".") ? null : new File(directory).listFiles(File::isFile);
		for (File file : files == null ? new File[0] : files) {
			resultList.add(new FileInfo(file.getName(), file.getPath(), new Date(file.lastModified()), file.exists(), file.length()));
		}
		return resultList;
	}

	public void deleteFile(String file) {
		try {
			if (FileUtil.isInsideFolder(file, ".")) {
				Files.deleteIfExists(Path.of(file));
			}
		} catch (IOException e) {
			logger.error("Unable to delete ", file, ": ", e.getMessage());
		}
	}
}
