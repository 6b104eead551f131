package com.tordetro.controller;

import com.tordetro.model.User;
import com.tordetro.services.UserService;
import com.tordetro.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class LoginController extends BaseController {

	private static final long serialVersionUID = 3239358647104084546L;

	@Value("${example.message}")
	private String message;

	@Value("${logowhite}")
	private String logowhite;

	@Value("${bandTitle}")
	private String bandTitle;

	@Value("${logosm}")
	private String logosm;

	@Value("${saws.version}")
	private String sawsVersion;

	@Autowired
	private UserService userService;

	@RequestMapping(value = "/")
	public ModelAndView home(Model model) {
		model = addRequiredAttributes(model);
		return new ModelAndView("redirect:login");
	}

	/**
	 * Display Login page for SAWS
	 *
	 * @param emailAddress
	 * @param user
	 * @param result
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "/login")
	public String showLogin(@RequestParam(value = "emailAddress", required = false) String emailAddress,
			@ModelAttribute User user, BindingResult result, Model model) {

		model = addRequiredAttributes(model);
		if (!Util.isNullOrEmpty(getUserEmailAddress())) {
			return "redirect:/home";
		}
		if (!Util.isNullOrEmpty(emailAddress)) {
			model.addAttribute("emailAddress", emailAddress);
		}
		return "login";
	}

	/**
	 * Authenticate the user at SAWS level
	 *
	 * @param user
	 * @param request
	 * @param response
	 * @param result
	 * @param model
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/login.do", method = RequestMethod.POST)
	public String login(@ModelAttribute User user, HttpServletRequest request, HttpServletResponse response,
			BindingResult result, Model model) {

		String authResponse = userService.login(user);
		if ("SUCCESS".equalsIgnoreCase(authResponse)) {
			setSessionUser(response, user);
			return "SUCCESS";
		} else {
			model = addRequiredAttributes(model);
			return "login";
		}
	}

	/**
	 * Logout from SAWS
	 *
	 * @param request
	 * @param response
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "/logout")
	public String logout(HttpServletRequest request, HttpServletResponse response, Model model) {
		logoutUser(response);
		model = addRequiredAttributes(model);
		return "redirect:/login";
	}

	/**
	 * Dash board
	 *
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "/home")
	public ModelAndView dashboard(Model model) {
		model = addRequiredAttributes(model);
		return new ModelAndView("dashboard");
	}
}
