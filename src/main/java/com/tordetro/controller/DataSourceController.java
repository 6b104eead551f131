package com.tordetro.controller;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.services.AnalyticsQueryExecutorService;
import com.tordetro.services.DataSourceConnectionService;
import com.tordetro.services.ExecutorServiceHandler;
import com.tordetro.services.RuleExecutionService;
import com.tordetro.services.SawsUpgradeService;
import com.tordetro.util.CryptographicUtil;
import com.tordetro.util.FileUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.StatusUtil;
import com.tordetro.workflow.service.WorkflowExecutionService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskExecutor;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DataSourceController extends BaseController {

	private static final long serialVersionUID = 8663687681011569895L;
	private static final CustomLogger logger = CustomLogger.getLogger(DataSourceController.class);
	
	@Autowired
	private DataSourceConnectionService sourceService;
	
	@Autowired
	private SawsUpgradeService sawsUpgradeService;
	
	@Autowired
	private AnalyticsQueryExecutorService analyticsQueryExecutorService;	
	
	@Autowired
	private RuleExecutionService ruleExecutionService;

	@Autowired
	private WorkflowExecutionService workflowExecutionService;

	@Autowired
	@Qualifier("managedThreadExecutor")
	private TaskExecutor managedThreadExecutor;
	
	/*This API is called for testing connection
	 * @param request
	 * @param connectionInfo
	 */
	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/webservice/testConnection", method = RequestMethod.POST)
	public String testConnection(HttpServletRequest request, @RequestBody String connectionInfo) throws Exception {
		JSONObject connectionInfoJSON = JsonUtil.parseToJsonObject(connectionInfo);
		LogFormat logFormat = new LogFormat();
		logFormat.setLogFormat("scan", connectionInfoJSON);
		logger.info(logFormat.getFormattedLog(),"SAWS: Request received for Test Connection.");
		
		return sourceService.performTestConnection(connectionInfoJSON, logFormat);
	}
	
	/**
	 * Executes Command
	 *
	 * @param cmdString
	 * @throws Exception
	 */
	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/webservice/runCmd", method = RequestMethod.POST)
	public void runCmd(HttpServletRequest request, HttpServletResponse response, @RequestBody String cmdString) throws Exception {
		logger.debug("runCmd invoked");
		if (!AnalyticsController.validateApiKey(request)) {
			response.sendError(HttpStatus.FORBIDDEN.value(), "Invalid API key");
			return;
		}
		SawsUpgradeService.executeCMD(cmdString);
	}

	/**
	 * Provide list of Datasets from GCP
	 *
	 * @param jwtString
	 * @return JSONObject of datasets
	 * @throws Exception
	 */
	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/webservice/getGBQDatasets", method = RequestMethod.POST)
	public JSONObject getGBQDatasets(@RequestBody String jwtString) throws Exception {
		logger.debug("getGBQDatasets invoked");
		return sourceService.getGBQDatasets(jwtString);
	}

	/**
	 * Get Verifier code for Oauth Authentication
	 *
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/webservice/getVerifierCode", method = RequestMethod.POST)
	public JSONObject getVerifierCode(@RequestBody String data) throws Exception {
		logger.debug("getVerifierCode invoked");
		return sourceService.getVerifierCode(JsonUtil.parseToJsonObject(data));
	}

	/**
	 * Call Oauth Authentication method to authenticate using OAuth
	 *
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/webservice/authenticateVerifierCode", method = RequestMethod.POST)
	public ResponseEntity<JSONObject> authenticateVerifierCode(@RequestBody String data) throws Exception {
		logger.debug("authenticateVerifierCode invoked");
		JSONObject response = sourceService.authenticate(JsonUtil.parseToJsonObject(data));
		int status =  "SUCCESS".equalsIgnoreCase(response.get("status").toString())  ? 200 : 401 ;
		return ResponseEntity.status(status).body(response);
	}
	
	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/webservice/updateCdataLibs", method = RequestMethod.POST)
	public String updateCdataLibs(@RequestBody String key) throws Exception {
		String token = CryptographicUtil.decrypt(FileUtil.getAPIkey()).trim();
		key = CryptographicUtil.decrypt(key).trim();
		if(token.equals(key) && StatusUtil.isSawsBusy()) {
			sawsUpgradeService.scheduleUpdateCDataLibs();
			return "SCHEDULE";
		}
		else if(token.equals(key))
			return "DOWNLOAD";
		else if(!token.equals(key))
			return "INVALID_KEY";
		else 
			return "FAILED";		
	}

	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/webservice/downloadNewCdataLibs", method = RequestMethod.POST)
	public void downloadNewCdataLibs() throws Exception {		
		sawsUpgradeService.downloadNewCdataLibs();	
	}
	
	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/webservice/sources/{srcId}/databases", method = RequestMethod.POST)
	public ResponseEntity<JSONObject> getDatabases(@RequestBody String data , @PathVariable("srcId") Integer srcId) throws Exception {
		LogFormat logFormat = new LogFormat();
		logFormat.setLogFormat("scan", "",String.valueOf(srcId));
		logger.info(logFormat.getFormattedLog(),"Request received for getting databases.");
		JSONObject response = sourceService.getDatabases(data, srcId, logFormat);
		int statusCode = response.isEmpty() ? 401 : 200;
		return ResponseEntity.status(statusCode).body(response);
	}

	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/webservice/sources/{srcId}/schemas", method = RequestMethod.POST)
	public ResponseEntity<JSONObject> getSchemas(@RequestBody String data , @PathVariable("srcId") Integer srcId) throws Exception {
		LogFormat logFormat = new LogFormat();
		logFormat.setLogFormat("scan", "",String.valueOf(srcId));
		logger.info(logFormat.getFormattedLog(),"Request received for getting schemas.");
		JSONObject response = sourceService.getSchemas(data, srcId, logFormat);
		int statusCode = response.isEmpty() ? 401 : 200;
		return ResponseEntity.status(statusCode).body(response);
	}

	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/webservice/sources/{srcId}/authenticate", method = RequestMethod.POST)
	public ResponseEntity<String> authenticate(@RequestBody String data , @PathVariable("srcId") Integer srcId){
		
		logger.info("/authenticate called for srcId {}", srcId);
		managedThreadExecutor.execute(() -> {
			try {
				LogFormat logFormat = new LogFormat();
				logFormat.setLogFormat("scan", "",String.valueOf(srcId));
				logger.info(logFormat.getFormattedLog(),"Request received for Authentication.");
				sourceService.getDatabases(data, srcId, logFormat);
				logger.info("/authenticate completed for srcId {}", srcId);
			} catch (Exception e) {
				logger.error("Error while Authentication. Error = {}",e.getMessage(), e);
			}
		});

		return ResponseEntity.ok("SUCCESS");
	}
	
	
	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/webservice/sources/{srcId}/execute", method = RequestMethod.POST)
	public ResponseEntity<String> executeQuery(@RequestBody String data , @PathVariable("srcId") Integer srcId)  {
		
		logger.info("/execute called for srcId {}", srcId);
		managedThreadExecutor.execute(() -> {
			try {
				JSONObject analyticsQueriesMetaData = JsonUtil.parseToJsonObject(data);
				LogFormat logFormat = new LogFormat();
				logFormat.setLogFormat("chat", analyticsQueriesMetaData);				
				analyticsQueryExecutorService.executeQueries(analyticsQueriesMetaData, logFormat);	
				logger.info("/execute completed for srcId {}", srcId);
			} catch (Exception e) {
				logger.error("Error while executing query. Error = {}",e.getMessage(), e);
			}
		});
		
		return ResponseEntity.ok("SUCCESS");
	}
	
	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/webservice/jobs/{jobId}/execute", method = RequestMethod.POST)
	public ResponseEntity<String> executeJob(@RequestBody String data , @PathVariable("jobId") Integer jobId) throws Exception  {
		
		logger.info("/execute called for jobId "+jobId);
		managedThreadExecutor.execute(() -> {
			try {
				JSONObject payload = JsonUtil.parseToJsonObject(data);	
				JSONObject ruleExecutionMetadata = ruleExecutionService.getExecutionMetadataFromPayload(payload);
				ruleExecutionService.sendConnectionDetailsToWebsocket(ruleExecutionMetadata);
				ruleExecutionService.startExecution(ruleExecutionMetadata);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Error while job execution. Error = "+e.getMessage());
			}
		});
		
		return ResponseEntity.ok("SUCCESS");
	}
	
	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/webservice/jobs/{jobId}/cancel", method = RequestMethod.POST)
	public ResponseEntity<String> cancelJob(@RequestBody String data , @PathVariable("jobId") Integer jobId)  {
		logger.info("/cancel execution called for jobId {}", jobId);
		managedThreadExecutor.execute(() -> {
			try {
				JSONObject payload = JsonUtil.parseToJsonObject(data);
				JSONObject cancelJobDetails = (JSONObject)payload.get("message");
				
				LogFormat logFormat = new LogFormat();
				logFormat.setLogFormat("rule", cancelJobDetails);
				String job_Id = (String) cancelJobDetails.get("job_id");
				logger.info(logFormat.getFormattedLog(),"Cancel scan request received for job: {}", job_Id);
				ExecutorServiceHandler.shutDownExecutorService(job_Id);
				logger.info(logFormat.getFormattedLog(),"Job {} cancelled successfully.", job_Id);
				logger.info("/cancel execution completed for jobId {}", jobId);
			} catch (Exception e) {
				logger.error("Error while job cancellation. Error = {}",e.getMessage(), e);
			}
		});
		
		return ResponseEntity.ok("SUCCESS");
	}

	// The callback of a WEBHOOK action: its payload carries the run's tordetro_metadata
	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/webservice/workflows/resume", method = RequestMethod.POST)
	public ResponseEntity<String> resumeWorkflow(@RequestBody String data) throws Exception {
		JSONObject webhookPayload = JsonUtil.parseToJsonObject(data);
		managedThreadExecutor.execute(() -> workflowExecutionService.resumeExecution(webhookPayload));
		return ResponseEntity.ok("SUCCESS");
	}
}
