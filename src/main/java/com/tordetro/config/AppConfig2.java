/*
 * Spring configuration that loads two classpath property files into the environment and scans the
 * com.tordetro package tree for components, skipping classes annotated with @Configuration.
 */
package com.tordetro.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;

@Configuration
@PropertySources(value = { @PropertySource("classpath:application.properties"),
		@PropertySource("classpath:polling-urls.properties") })
@ComponentScan(
	    basePackages = "com.tordetro", 
	    excludeFilters = @ComponentScan.Filter(type=FilterType.ANNOTATION, value = Configuration.class))
public class AppConfig2 {
	
	

}
