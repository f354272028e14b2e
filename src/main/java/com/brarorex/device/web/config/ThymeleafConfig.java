/*
 * Defines the Thymeleaf view resolver and the template engine, with the layout dialect added, that
 * render HTML templates in UTF-8. The template resolvers depend on the active profile. Outside
 * development, one cached classpath resolver is used. In development, non-cached resolvers read
 * templates first from directories listed in a system property, then from the disk folder the
 * classpath templates come from, and last from the classpath. Every resolver checks that a
 * template exists, so a lookup falls through to the next resolver by order.
 */
package com.brarorex.device.web.config;

import com.brarorex.device.web.resource.DeviceTemplatePage;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import nz.net.ultraq.thymeleaf.layoutdialect.LayoutDialect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.spring6.view.ThymeleafViewResolver;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.AbstractConfigurableTemplateResolver;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;
import org.thymeleaf.templateresolver.FileTemplateResolver;
import org.thymeleaf.templateresolver.ITemplateResolver;

/**
 * Configures Thymeleaf native templates engine.
 */
@Configuration
public class ThymeleafConfig {

	private static final Logger logger = LoggerFactory.getLogger(ThymeleafConfig.class);

	@Autowired
	ResourceConfig config;

	@Bean
	public ThymeleafViewResolver thymeleafViewResolver() {
		logger.debug("Initializing ThymeleafViewResolver");
		ThymeleafViewResolver resolver = new ThymeleafViewResolver();
		// Within a @Configuration class this call returns the container's single templateEngine
		// bean rather than building a new engine.
		resolver.setTemplateEngine(templateEngine());
		resolver.setCharacterEncoding(StandardCharsets.UTF_8.toString());
		return resolver;
	}

	@Bean
	public SpringTemplateEngine templateEngine() {
		logger.debug("Initializing SpringTemplateEngine");
		SpringTemplateEngine engine = new SpringTemplateEngine();
		engine.setTemplateResolvers(templateResolvers());
		engine.addDialect(new LayoutDialect());
		return engine;
	}

	private Set<ITemplateResolver> templateResolvers() {
		return config.isDevProfile() ? devTemplateResolvers() : prodTemplateResolvers();
	}

	private Set<ITemplateResolver> devTemplateResolvers() {
		// Override resources in classpath from -Dpapercut.device-web.resources
		logger.info("Initializing Thymeleaf resolvers for development mode!");
		// Thymeleaf consults resolvers by ascending order, so the HashSet's iteration order does
		// not affect lookup.
		Set<ITemplateResolver> resolvers = new HashSet<>(systemPropertyDirectoriesResolvers());
		// tries to load the directory from the class path
		resolvers.add(classpathDirectoryResolver());
		// Find templates in classpath, non-cacheable in development mode.
		logger.debug("Initializing non-cached ClassLoaderTemplateResolver for development mode");
		resolvers.add(classLoaderResolver(false));

		return resolvers;
	}

	private Set<ITemplateResolver> prodTemplateResolvers() {
		logger.debug("Initializing cached ClassLoaderTemplateResolver for production mode");
		return Collections.singleton(classLoaderResolver(true));
	}

	private FileTemplateResolver classpathDirectoryResolver() {
		ClassLoaderTemplateResolver templateResolver = classLoaderResolver(false);
		// Classpath path of the home page template: the templates/ prefix, the page name and
		// .html.
		String resourceToFind = templateResolver.getPrefix() + DeviceTemplatePage.HOME.page + templateResolver.getSuffix();
		// Since the path begins with templates/, directoryOfResource returns the classpath root,
		// and appending /templates/ points at that root's template folder on disk.
		String templateDir = config.directoryOfResource(resourceToFind) + "/templates/";
		logger.debug("Initializing FileTemplateResolver based on classpath of the home page: {}", templateDir);
		// Order 99 sits after the system-property directories (1 and up) and before the classpath
		// resolver at 100.
		return withParams(new FileTemplateResolver(), templateDir, false, 99);
	}

	private List<FileTemplateResolver> systemPropertyDirectoriesResolvers() {
		List<String> templateDirs = config.resourceDirsFromSystemProperty().stream()
				.map(dir -> dir + "/templates/")
				.collect(Collectors.toList());
		logger.debug("Initializing FileTemplateResolvers based on system property with the following prefixes: {}", templateDirs);
		// Numbers the directories 1, 2, 3 and so on in property order, so earlier directories win.
		AtomicInteger i = new AtomicInteger();
		return templateDirs.stream()
				.map(dir -> withParams(new FileTemplateResolver(), dir, false, i.incrementAndGet()))
				.collect(Collectors.toList());
	}

	static ClassLoaderTemplateResolver classLoaderResolver(final boolean cacheable) {
		return withParams(new ClassLoaderTemplateResolver(), "templates/", cacheable, 100);
	}

	static <T extends AbstractConfigurableTemplateResolver> T withParams(
			final T resolver, final String prefix, final boolean cacheable, final int order
	) {
		resolver.setPrefix(prefix);
		resolver.setSuffix(".html");
		resolver.setTemplateMode(TemplateMode.HTML);
		resolver.setCacheable(cacheable);
		resolver.setOrder(order);
		// Without the existence check a resolver would claim every template name, and later
		// resolvers would never be tried.
		resolver.setCheckExistence(true);
		return resolver;
	}

}
