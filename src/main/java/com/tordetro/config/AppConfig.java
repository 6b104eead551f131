/*
 * Configures the Spring MVC application. It scans com.tordetro for components, loads five
 * classpath property bundles for @Value placeholders and message lookups, and wires static
 * resource paths, JSP views, file uploads and two request interceptors. It also turns on @Async
 * and scheduling, supplying the default async executor and its error handler plus three named
 * thread pools that other beans inject by name. Every pool uses caller-runs rejection: when
 * threads and queue are full, the submitting thread runs the task itself rather than the task
 * being dropped.
 */
package com.tordetro.config;

import com.tordetro.exception.CustomAsyncExceptionHandler;
import com.tordetro.filter.CORSIntercepter;
import com.tordetro.filter.UserSessionInterceptor;
import com.tordetro.util.FileUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.view.InternalResourceViewResolver;
import org.springframework.web.servlet.view.JstlView;

@Configuration
@ComponentScan(basePackages = "com.tordetro")
@PropertySources(value = { 
	@PropertySource("classpath:example-dev.properties") 
		})
@EnableWebMvc
@EnableAsync
@EnableScheduling
public class AppConfig extends WebMvcConfigurerAdapter implements AsyncConfigurer {

	@Autowired
	private CORSIntercepter corsIntercepter;

	@Autowired
	private UserSessionInterceptor sessionInterceptor;

	// Both the placeholder configurer and the message source read these names. For the configurer
	// each gets ".properties" appended, and order matters when a key appears in more than one
	// file.
	private static final String[] propertyFiles = { "example-dev", "polling-urls", "application", "log4j-custom", "aws-s3" };

	private int MAX_JOB_EXECUTOR; 

	// The method is static so Spring can create this post-processor before instantiating the
	// configuration class itself, which lets @Value fields here and in scanned beans be resolved.
	@Bean
	public static PropertyPlaceholderConfigurer properties() {
		// property placeholder config only required for @value inject
		PropertyPlaceholderConfigurer ppc = new PropertyPlaceholderConfigurer();
		ClassPathResource[] resources = new ClassPathResource[propertyFiles.length];
		for (int i = 0; i < propertyFiles.length; i++)
			resources[i] = new ClassPathResource(propertyFiles[i] + ".properties");
		// With several locations, a key in a later file overrides the same key from an earlier
		// one, so aws-s3 wins over example-dev.
		ppc.setLocations(resources);
		// Unknown placeholders are left as literal text instead of failing startup.
		ppc.setIgnoreUnresolvablePlaceholders(true);
		return ppc;
	}

	@Bean
	public ResourceBundleMessageSource messageSource() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		messageSource.setBasenames(propertyFiles);
		return messageSource;
	}

	@Override
	public void addResourceHandlers(ResourceHandlerRegistry aRegistry) {
		aRegistry.addResourceHandler("/c/**").addResourceLocations("classpath:/webapp/WEB-INF/view/css/");
		aRegistry.addResourceHandler("/s/*").addResourceLocations("classpath:/webapp/WEB-INF/view/scripts/");
		aRegistry.addResourceHandler("/i/**").addResourceLocations("classpath:/webapp/WEB-INF/view/images/");
		aRegistry.addResourceHandler("/favicon.ico").addResourceLocations("classpath:/webapp/WEB-INF/view/images/favicon.ico");
	}

	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(corsIntercepter).addPathPatterns("/**","/webservice/uploadFile");
		// Only these four pages pass through the session interceptor. It is registered after the
		// CORS interceptor, so it runs second.
		registry.addInterceptor(sessionInterceptor).addPathPatterns("/home", "/status", "/configuration", "/restart");

	}

	@Bean
	public InternalResourceViewResolver viewResolver() {
		InternalResourceViewResolver viewResolver = new InternalResourceViewResolver();
		viewResolver.setViewClass(JstlView.class);
		viewResolver.setPrefix("WEB-INF/view/jsps/");
		viewResolver.setSuffix(".jsp");
		return viewResolver;
	}

	@Bean(name = "multipartResolver")
	public CommonsMultipartResolver createMultipartResolver() {
		CommonsMultipartResolver resolver = new CommonsMultipartResolver();
		return resolver;
	}

	// This is the default pool for @Async methods. It is not a bean, so initialize() must be
	// called here or the pool would have no underlying executor.
	@Override
	public Executor getAsyncExecutor() {
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setCorePoolSize(20);
		executor.setMaxPoolSize(100);
		executor.setQueueCapacity(200);
		executor.setKeepAliveSeconds(60);
		executor.setThreadNamePrefix("AsyncExecutor-");
		// The pool starts threads up to 20, then queues up to 200 tasks, then grows to 100
		// threads. With 300 tasks in flight, the 301st runs on the caller's thread.
		executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		executor.initialize();
		return executor;
	}

	@Bean(name = "managedThreadExecutor")
    public TaskExecutor managedThreadExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(20);
        executor.setMaxPoolSize(100);
        executor.setQueueCapacity(200);
        executor.setThreadNamePrefix("GlobalAsync-");
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        return executor;
    }
	
	@Bean(name = "workflowThreadExecutor")
	public TaskExecutor workflowThreadExecutor() {
	    // Sizes come from configuration with these fallbacks. A non-numeric value makes parseInt
	    // throw, and bean creation fails.
	    int corePoolSize = Integer.parseInt(FileUtil.getPropertyWithDefault("workflow.threads.corePoolSize", "80"));
	    int maxPoolSize = Integer.parseInt(FileUtil.getPropertyWithDefault("workflow.threads.maxPoolSize", "150"));
	    int queueCapacity = Integer.parseInt(FileUtil.getPropertyWithDefault("workflow.threads.queueCapacity", "200"));
	    int keepAliveSeconds = Integer.parseInt(FileUtil.getPropertyWithDefault("workflow.threads.keepAliveSeconds", "15"));
	    
	    ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
	    executor.setCorePoolSize(corePoolSize);
	    executor.setMaxPoolSize(maxPoolSize);
	    executor.setQueueCapacity(queueCapacity);
	    executor.setKeepAliveSeconds(keepAliveSeconds);
	    executor.setThreadNamePrefix("WorkflowThread-");
	    executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
	    // Core threads also exit after the keep-alive (15 s by default), so an idle pool can
	    // shrink to zero threads.
	    executor.setAllowCoreThreadTimeOut(true);
	    executor.setAwaitTerminationSeconds(30);
	    // On shutdown, running tasks are interrupted rather than drained, and the context waits at
	    // most 30 seconds for them to stop.
	    executor.setWaitForTasksToCompleteOnShutdown(false);
	    executor.initialize();
	    return executor;
	}


	
	@Bean(name = "jobExecutor")
    public ThreadPoolTaskExecutor jobExecutor() {
        ThreadPoolTaskExecutor jobExecutor = new ThreadPoolTaskExecutor();
        jobExecutor.setCorePoolSize(10);
        jobExecutor.setMaxPoolSize(30);
        jobExecutor.setQueueCapacity(100);
        jobExecutor.setThreadNamePrefix("JobExecutor-");
        // The pool is full at 30 threads plus 100 queued, so the 131st concurrent job runs on the
        // submitting thread.
        jobExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        jobExecutor.initialize();
        return jobExecutor;
    }

	// This handler receives exceptions thrown from void @Async methods. Methods returning a Future
	// report their errors through the Future instead.
	@Override
	public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
		return new CustomAsyncExceptionHandler();
	}

}
