package com.tordetro.initializer;

import com.tordetro.config.AppConfig;
import com.tordetro.logger.CustomLogger;
import com.tordetro.util.FileUtil;
import com.tordetro.util.LoggingUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Starts SAWS: the settings in ./configuration.properties, then the admin console and web services over HTTPS.
 */
public class EmbeddedJetty {

	private static final CustomLogger logger = CustomLogger.getLogger(EmbeddedJetty.class);

	public static final String CONFIGURATION_PATH = "./configuration.properties";

	public static final String ACTIVEMQ_CONFIGURATION_PATH = "./activemq.properties";

	public static int HTTPS_PORT = 8183;

	public static int HTTP_PORT = 8182;

	public static String KEYSTORE_PATH = "./keystore.p12";

	public static String KEYSTORE_PASS = "changeit";

	public static volatile boolean SCHEDULE_UPDATE = false;

	public static volatile boolean SCHEDULE_REBOOT = false;

	public static String SERVER_START_TIME;

	private static Server server;

	private static AnnotationConfigWebApplicationContext applicationContext;

	public static void main(String[] args) throws Exception {
		startServer();
		server.join();
	}

	public static synchronized void startServer() throws Exception {
		// a restart runs on a thread of the old web application: start from the program's own class loader
		Thread.currentThread().setContextClassLoader(EmbeddedJetty.class.getClassLoader());
		SERVER_START_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		FileUtil.setDefaultConfigurations();
		FileUtil.setHttpPortsFromConfigFile();
		LoggingUtil.setLogLevel(FileUtil.getLogLevel());

		server = new Server();
		SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
		sslContextFactory.setKeyStorePath(new File(KEYSTORE_PATH).getAbsolutePath());
		sslContextFactory.setKeyStorePassword(KEYSTORE_PASS);
		HttpConfiguration httpsConfiguration = new HttpConfiguration();
		httpsConfiguration.setSecureScheme("https");
		httpsConfiguration.setSecurePort(HTTPS_PORT);
		httpsConfiguration.addCustomizer(new SecureRequestCustomizer());
		ServerConnector httpsConnector = new ServerConnector(server,
				new SslConnectionFactory(sslContextFactory, "http/1.1"), new HttpConnectionFactory(httpsConfiguration));
		httpsConnector.setPort(HTTPS_PORT);
		server.addConnector(httpsConnector);

		WebAppContext webAppContext = new WebAppContext();
		webAppContext.setContextPath("/");
		webAppContext.setResourceBase(EmbeddedJetty.class.getClassLoader().getResource("webapp").toExternalForm());
		webAppContext.setParentLoaderPriority(true);
		webAppContext.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
				".*/[^/]*jstl.*\\.jar$|.*/[^/]*taglibs.*\\.jar$");
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());

		applicationContext = new AnnotationConfigWebApplicationContext();
		applicationContext.setClassLoader(EmbeddedJetty.class.getClassLoader());
		applicationContext.register(AppConfig.class);
		webAppContext.addServlet(new ServletHolder("dispatcher", new DispatcherServlet(applicationContext)), "/");
		server.setHandler(webAppContext);
		server.start();
		logger.info("SAWS started on https port " + HTTPS_PORT);
	}

	// The Spring context of the running agent
	public static AnnotationConfigWebApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public static synchronized void stopServer() throws Exception {
		if (server != null) {
			server.stop();
		}
	}
}
