package com.tordetro.controller;

import com.tordetro.dto.FileInfo;
import com.tordetro.logger.CustomLogger;
import com.tordetro.services.FileUploadService;
import com.tordetro.util.FileUtil;
import com.tordetro.util.JsonPretifierUtil;
import com.tordetro.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller
public class FileUploadController extends BaseController {

	private static final long serialVersionUID = 1L;
	private static final CustomLogger logger = CustomLogger.getLogger(FileUploadController.class);

	@Autowired
	private FileUploadService fileUploadService;

	@CrossOrigin
	@RequestMapping(value = "/webservice/pre-process-json", method = RequestMethod.POST)
	public @ResponseBody
	String getPreProcessProperties(@RequestParam String folderPath, @RequestParam String fileName) {
		String preProcessFile = null;
		if (!Util.isNullOrEmpty(folderPath) && !Util.isNullOrEmpty(fileName) && FileUtil.isInsideFolder(folderPath + "/" + fileName, ".")) {
			preProcessFile = FileUtil.readDataFromFile(folderPath + "/" + fileName);
		}
		return preProcessFile;
	}

	@CrossOrigin
	@RequestMapping(value = "/webservice/save-pre-process-json", method = RequestMethod.POST)
	public @ResponseBody
	String savePreProcessJson(@RequestParam String folderPath, @RequestParam String fileName,
							  @RequestParam String preProcessJson) {
		if (!Util.isNullOrEmpty(folderPath) && !Util.isNullOrEmpty(fileName) && !Util.isNullOrEmpty(preProcessJson)
				&& FileUtil.isInsideFolder(folderPath + "/" + fileName, ".")) {
			return FileUtil.writeToFile(folderPath + "/" + fileName, JsonPretifierUtil.toPrettyFormat(preProcessJson));
		}
		return null;
	}

	/**
	 * Upload excel file/zip file
	 *
	 * @param request
	 * @param response
	 * @param executeScript
	 * @param updateProps
	 * @return
	 */
	@CrossOrigin
	@RequestMapping(value = "/webservice/uploadFile", method = RequestMethod.POST)
	public @ResponseBody
	ResponseEntity<String> upload(MultipartHttpServletRequest request, HttpServletResponse response,
								  @RequestParam(required = false) String executeScript,
								  @RequestParam(required = false) String updateProps) {
		String uploadedFiles = "";
		try {
			Map<String, MultipartFile> fileMap = request.getFileMap();

			executeScript = !Util.isNullOrEmpty(executeScript) ? executeScript : "true";
			updateProps = !Util.isNullOrEmpty(updateProps) ? updateProps : "true";
			MultipartFile multipartFile;

			for (Iterator<MultipartFile> iterator = fileMap.values().iterator(); iterator.hasNext(); ) {
				multipartFile = iterator.next();
				String fileName = multipartFile.getOriginalFilename();
				if (fileName.endsWith(".zip")) {
					String templateFile = request.getParameter("templateFilename");
					System.out.println(" Dynamic template name : " + templateFile);
					uploadedFiles = fileUploadService.unzip(request.getParameter("folder"), multipartFile, templateFile,
							executeScript, updateProps);
				} else {
					String templateFile = request.getParameter("templateFilename");
					System.out.println(" Dynamic template name : " + templateFile);
					uploadedFiles = fileUploadService.upload(request.getParameter("folder"), multipartFile, templateFile,
							executeScript, updateProps);
				}
			}
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).contentType(MediaType.TEXT_PLAIN)
					.body(e.getMessage());
		}
		return ResponseEntity.status(HttpStatus.OK).contentType(MediaType.TEXT_PLAIN).body(uploadedFiles);
	}

	@CrossOrigin
	@RequestMapping(value = "/webservice/getAllFiles", method = RequestMethod.GET)
	public @ResponseBody
	List<FileInfo> getFiles(@RequestParam(required = false) String directory) {
		List<FileInfo> resultList = new ArrayList<FileInfo>();
		List<FileInfo> files = fileUploadService.getAllFiles(directory, resultList);
		Collections.sort(files);
		return files != null && files.size() > 0 ? files : new ArrayList<FileInfo>();
	}

	@CrossOrigin
	@RequestMapping(value = "/webservice/deleteFile", method = RequestMethod.POST)
	public @ResponseBody
	void deleteFile(@RequestParam String file) {
		fileUploadService.deleteFile(file);
	}

	@CrossOrigin
	@RequestMapping(value = "/webservice/downloadFile", method = RequestMethod.GET)
	public void downLoadFile(@RequestParam String filePath, HttpServletRequest request, HttpServletResponse response) {
		try {
			File file = new File(filePath);
			File tempFile = null;
			if (file.exists() && FileUtil.isInsideFolder(filePath, ".")) {
				InputStream is = null;
				String fileName = file.getName();
				String preFix = fileName.replace(".xlsx", "");
				JSONObject dynamicFiles = FileUtil.readFileAsJsonObject(file.getParent() + "/preservedExcel/dynamicFileTemplate.properties");
				if (!dynamicFiles.isEmpty() && FileUtil.isExcel(fileName) && dynamicFiles.get(file.getName().toUpperCase()) != null) {
					System.out.println("executing python script ... ");
					String tempFilePath = file.getParent() + "/" + preFix + "_temp.xlsx";
					tempFile = new File(tempFilePath);
					response.setContentLength((int) tempFile.length());
					response.setHeader("Content-Disposition", "attachment; filename=" + file.getName());
					if (tempFile.exists()) {
						logger.debug("downloading preserved file .... ");
						is = new FileInputStream(tempFile);
					} else {
						logger.debug("downloading default file .... ");
						response.setContentLength((int) file.length());
						response.setHeader("Content-Disposition", "attachment; filename=" + file.getName());
						is = new FileInputStream(file);
					}
				} else {
					response.setContentLength((int) file.length());
					response.setHeader("Content-Disposition", "attachment; filename=" + file.getName());
					is = new FileInputStream(file);
				}
				FileCopyUtils.copy(is, response.getOutputStream());
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
			} else {
				throw new Exception("Error Downloading File");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Exception:", e);
		}
	}
}
