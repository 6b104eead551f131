/*
 * Spring MVC controller that serves the status and configuration pages and a set of plain-text
 * endpoints for configuring, upgrading, restarting and probing the service. The page handlers put
 * the version and other values into the model, let the BaseController helper add its common
 * attributes, and return a view name. The upgrade endpoint decrypts both the stored API key and
 * the submitted key and compares them. On a match it upgrades at once when the service is idle, or
 * records a pending update in the shared static EmbeddedJetty.SCHEDULE_UPDATE flag when it is
 * busy. Results are string codes rather than HTTP statuses.
 */
package com.tordetro.controller;

import com.tordetro.initializer.EmbeddedJetty;
import com.tordetro.logger.CustomLogger;
import com.tordetro.model.Configuration;
import com.tordetro.services.SawsUpgradeService;
import com.tordetro.services.UserService;
import com.tordetro.util.CryptographicUtil;
import com.tordetro.util.FileUtil;
import com.tordetro.util.StatusUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SAWSManagementController extends BaseController {
	private static final long serialVersionUID = 1L;
	private static final CustomLogger logger = CustomLogger.getLogger(SAWSManagementController.class);
	
	/**
	 * Injected from the example.message property and returned unchanged by pingCheck as its reply.
	 */
	@Value("${example.message}")
	private  String message;
	/**
	 * Injected from saws.version and shown on both the status and configuration pages.
	 */
	@Value("${saws.version}")
	private String sawsVersion;
	
	@Autowired
	private UserService userService;
	@Autowired
	private SawsUpgradeService sawsUpgradeService;
	
	@RequestMapping(value = "/status")
	public ModelAndView status(Model model) {
		// SERVER_START_TIME is a static value shared with the embedded server, not per-request
		// data.
		model.addAttribute("startTime", EmbeddedJetty.SERVER_START_TIME);
		model.addAttribute("version", sawsVersion);
		// Page-specific attributes are added first, then the common ones from the BaseController
		// helper.
		model = addRequiredAttributes(model);
		return new ModelAndView("status");
	}
	
	@RequestMapping(value = "/configuration")
	public ModelAndView configuration(Model model) {
		model.addAttribute("version", sawsVersion);
		model.addAttribute("sawsConfiguration", FileUtil.getSawsConfigurationInfo());
		model = addRequiredAttributes(model);
		return new ModelAndView("configuration");
	}
	@ResponseBody
	@RequestMapping(value = "/updateSAWSConfiguration", method = RequestMethod.POST)
	public String updateSAWSConfiguration(@ModelAttribute Configuration configuration,BindingResult result,Model model) {
		// Always answers SUCCESS once the service call returns; an exception from it propagates to
		// Spring instead of being turned into a code.
		userService.updateSAWSConfiguration(configuration);
		return "SUCCESS";
	}

	@ResponseBody
	@RequestMapping(value = "/upgradeWebservice", method = RequestMethod.POST)
	public String upgradeWebservice(@RequestParam("key") String key, HttpServletRequest request) throws IOException {
		try {
			// The stored key and the request key are both passed through the same decrypt, so the
			// caller must send the key in encrypted form; a decrypt failure lands in the catch and
			// yields FAILED.
			String token = CryptographicUtil.decrypt(FileUtil.getAPIkey());
			key = CryptographicUtil.decrypt(key);
			// Both sides are trimmed before comparing, so surrounding whitespace in either key
			// does not cause a mismatch.
			key = key.trim();
			logger.info("upgradeWebservice start");

			if (token.trim().equals(key) && !StatusUtil.isSawsBusy()) {
				logger.info("download ok");
				sawsUpgradeService.upgradeSaws();
				return "SUCCESS";
			} else if (token.trim().equals(key) && StatusUtil.isSawsBusy()) {
				// The flag is set on the shared static field before the service schedules the
				// work, so the pending update is recorded even while another job runs.
				EmbeddedJetty.SCHEDULE_UPDATE = true;
				sawsUpgradeService.scheduleSAWSUpdate();
				// Callers match on this exact literal, so its spelling must stay as written.
				return "EXECUTTION_IN_PROGRESS";
			} else if (token.trim().equals(key)) {
				return "FAILED";
			} else {
				// A wrong key is reported separately from FAILED, letting callers tell rejection
				// apart from an error.
				return "INVALID_KEY";
			}
		} catch (Exception e) {
			// Any exception is logged twice, at info and at error level with its stack trace, and
			// reported as FAILED.
			logger.info(e.getMessage());
			logger.error(e.getMessage(), e);
			return "FAILED";
		}
	}
	
	@ResponseBody
	@RequestMapping(value = "/upgradeWebserviceTest", method = RequestMethod.POST)
	public String upgradeWebservice(HttpServletRequest request){
		logger.info("executing ......................... ");
		sawsUpgradeService.restartSaws();
		return "FAILED";
	}
	
	@ResponseBody
	@RequestMapping(value = "/restart", method = RequestMethod.POST)
	public String restartJetty(HttpServletRequest request,HttpServletResponse responce) {
		sawsUpgradeService.rebootSaws();
		return "SUCCESS";
	}

	/**
	 * CrossOrigin lets browser pages from other origins call this probe and the one below.
	 */
	@CrossOrigin
	@RequestMapping(value = "/webservice/pingCheck", method = RequestMethod.POST)
	@ResponseBody
	public String pingCheck(HttpServletRequest request) {
		return this.message;
	}

	@CrossOrigin
	@RequestMapping(value = "/webservice/isSawsup", method = RequestMethod.GET)
	@ResponseBody
	public String isSawsUp(HttpServletRequest request) {
		return "SUCCESS";
	}

	@RequestMapping(value = "/statusDetails", method = RequestMethod.GET)
	@ResponseBody
	public String status(HttpServletRequest request) {
		// The status data is serialized to a JSON string for the response body.
		return StatusUtil.getStatusData().toJSONString();
	}

	@RequestMapping(value = "/test", method = RequestMethod.GET)
	@ResponseBody
	public String testDM(HttpServletRequest request) {
		return CryptographicUtil.encrypt(FileUtil.readDataFromFile("C:\\devuser\\TordeTro\\05- Development-requirement\\Addr Validation issue\\json.txt"));
	}
}
