package com.tordetro.services;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.Configuration;
import com.tordetro.model.User;
import com.tordetro.util.FileUtil;
import com.tordetro.util.SelfSignedHttps;
import com.tordetro.util.Util;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class UserService {

	private static final CustomLogger logger = CustomLogger.getLogger(UserService.class);

	@Value("${saws.login.url}")
	private String loginUrl;

	// SUCCESS when the address is in admin.list and the cloud's sign-in accepts the credentials
	public String login(User user) {
		String emailAddress = user.getEmailAddress();
		boolean isAdmin = Util.isNotNullOrEmpty(emailAddress) && Arrays.stream(String.valueOf(FileUtil.getAdminList()).split(","))
				.anyMatch(admin -> admin.trim().equalsIgnoreCase(emailAddress.trim()));
		if (!isAdmin) {
			logger.info("Sign-in refused, not in admin.list: " + emailAddress);
			return "FAILED";
		}
		String response = SelfSignedHttps.executeLoginRequest(loginUrl, emailAddress.trim(), user.getPassword());
		return "SUCCESS".equalsIgnoreCase(String.valueOf(response).trim()) ? "SUCCESS" : "FAILED";
	}

	public void updateSAWSConfiguration(Configuration configuration) {
		FileUtil.updateConfiguration(configuration);
		if (configuration.getEnableLogSync() != null) {
			FileUtil.setConfigurationProperty("enable.log.sync", configuration.getEnableLogSync());
		}
	}
}
