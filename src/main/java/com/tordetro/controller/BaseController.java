/*
 * Base controller with request-scoped helpers and the branding values that views need. The helpers
 * reach the current request through Spring's thread-bound RequestContextHolder, so they work only
 * on threads that are handling a web request.
 */
package com.tordetro.controller;

import com.tordetro.model.User;
import com.tordetro.util.Util;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Controller
public class BaseController implements Serializable {

	private static final long serialVersionUID = -147196343638577002L;

	@Value("${logowhite}")
	private String logowhite;
	@Value("${brandTitle}")
	private String brandTitle;
	@Value("${logosm}")
	private String logosm;
	@Value("${saws.version}")
	private String sawsVersion;

	/**
	 * Returns the current time in milliseconds, so two calls within the same millisecond return
	 * the same key.
	 */
	protected long getUniqueKey() {
		return System.currentTimeMillis();
	}

	protected String getUserEmailAddress() {
		return Util.getUserEmailAddress(getRequest());
	}

	protected HttpServletRequest getRequest() {
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
	}

	protected void setSessionUser(HttpServletResponse response, User user) {
		HttpServletRequest request = getRequest();
		// getSession() creates a session if none exists, and the email is stored under
		// "loggedInUserName". Logout invalidates the whole session, including this attribute.
		request.getSession().setAttribute("loggedInUserName", user.getEmailAddress());
	}

	public void logoutUser(HttpServletResponse response) {
		HttpServletRequest request = getRequest();
		request.getSession().invalidate();
	}

	/**
	 * Copies the four property-driven branding values into the model and returns the same model,
	 * so a caller can chain the call.
	 */
	public Model addRequiredAttributes(Model model) {
		model.addAttribute("logosm", logosm);
		model.addAttribute("logowhite", logowhite);
		model.addAttribute("brandTitle", brandTitle);
		model.addAttribute("version", sawsVersion);
		return model;
	}
}
