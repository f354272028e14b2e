/*
 * Configures Spring MVC for the device web modules: static resource handlers with build-versioned
 * URLs, security and no-store interceptors scoped to each module's pages, a validator that
 * resolves messages through the composite message source, method-level validation, and enum
 * formatters. Spring calls the WebMvcConfigurer callbacks. addResourceHandlers gets the ordered
 * location prefixes from detectResourcePrefixes and expands them per directory with
 * elementsWithSuffix. addInterceptors registers both interceptors once and lets
 * addModuleInterceptors add each qualifying module's path patterns to them. The validator bean is
 * shared by getValidator and methodValidationPostProcessor.
 */
package com.brarorex.device.web.config;

import biz.papercut.pcng.util.ApplicationInfo;

import com.github.zafarkhaja.semver.Version;
import com.brarorex.device.web.formatter.ColorModeEnumFormatter;
import com.brarorex.device.web.formatter.DpiEnumFormatter;
import com.brarorex.device.web.formatter.DuplexModeEnumFormatter;
import com.brarorex.device.web.formatter.FileTypeEnumFormatter;
import com.brarorex.device.web.formatter.OrientationEnumFormatter;
import com.brarorex.device.web.formatter.PaperSizeEnumFormatter;
import com.brarorex.device.web.resource.CompositeMessageSource;
import com.brarorex.device.web.resource.FixedFileNameVersionStrategy;
import com.brarorex.device.web.security.SecurityInterceptor;
import com.brarorex.device.web.validation.ExtensibleMethodValidationInterceptor;
import com.brarorex.device.web.validation.ExtensibleMethodValidationPostProcessor;
import com.brarorex.server.spring.condition.CoreServerComponent;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Primary;
import org.springframework.format.FormatterRegistry;
import org.springframework.http.CacheControl;
import org.springframework.validation.Validator;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.WebContentInterceptor;
import org.springframework.web.servlet.resource.CssLinkResourceTransformer;
import org.springframework.web.servlet.resource.VersionResourceResolver;

@Configuration
@EnableWebMvc
@ComponentScan(basePackages = "com.brarorex.device.web", useDefaultFilters = false, excludeFilters = {
    @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = {ThymeleafConfig.class,
        DeviceWebControllersConfig.class}),
    @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = CoreServerComponent.class)},
  includeFilters = @ComponentScan.Filter(Configuration.class))
public class WebPluginConfig implements WebMvcConfigurer {

  private static final Logger logger = LoggerFactory.getLogger(WebPluginConfig.class);
  private static final String FILE_PREFIX = "file:";
  // Supplies the dev-profile flag, the resource directories from a system property and the lookup
  // of a known resource's directory.
  private final ResourceConfig config;
  private final SecurityInterceptor securityInterceptor;
  private final ExtensibleMethodValidationInterceptor validationInterceptor;
  // Modules whose useSecurityInterceptor is true contribute their URI prefix and excluded paths to
  // both interceptor registrations.
  private final Set<com.brarorex.device.web.Module> modules;
  private final CompositeMessageSource messageSource;

  @Autowired
  public WebPluginConfig(
    final ResourceConfig config,
    final SecurityInterceptor securityInterceptor,
    final ExtensibleMethodValidationInterceptor validationInterceptor,
    final Set<com.brarorex.device.web.Module> modules,
    final CompositeMessageSource messageSource) {

    this.config = config;
    this.securityInterceptor = securityInterceptor;
    this.validationInterceptor = validationInterceptor;
    this.modules = modules;
    this.messageSource = messageSource;
  }

  @PostConstruct
  public void init() {
    logger.debug("Initializing Spring configuration for device-web modules");
  }

  /*
      This is Spring's version-resource-resolver support, a way of supporting "versioned"
      resources that have fixed URLs per-build. The version is built from the
      application's version number, so a change in it gives the resources in the
      supported directories new URLs.

      CSS, JS and PNG files are supported - add more wild-carded specs here
      to support other static resources
   */
  @Override
  public void addResourceHandlers(final ResourceHandlerRegistry registry) {

    List<String> resourcePrefixes = detectResourcePrefixes();

    final Version appVersion = ApplicationInfo.getInstance().getVersionObject(true);
    final String version = appVersion.getNormalVersion() + "." + appVersion.getBuildMetadata();

    // One resolver is shared by all three handlers, and only paths matching the three patterns get
    // the fixed version; an .svg under /images/, for example, matches none of them.
    final VersionResourceResolver versionResourceResolver = new VersionResourceResolver()
      .addVersionStrategy(new FixedFileNameVersionStrategy(version),
        "/**/*.css", "/**/*.js", "/**/*.png");

    // Outside the dev profile the resource chain caches resolved resources; in dev caching is off
    // so files edited on disk are picked up.
    final boolean cacheResources = !config.isDevProfile();

    logger.debug("Added FixedFileNameVersionStrategy with version {} and caching {}",
      version, cacheResources);

    // CssLinkResourceTransformer rewrites links inside CSS files through the same chain, so images
    // referenced from stylesheets also get versioned URLs; only the CSS handler has it.
    registry.addResourceHandler("/css/**")
      .addResourceLocations(elementsWithSuffix(resourcePrefixes, "/css/"))
      .resourceChain(cacheResources)
      .addResolver(versionResourceResolver)
      .addTransformer(new CssLinkResourceTransformer());

    registry.addResourceHandler("/js/**")
      .addResourceLocations(elementsWithSuffix(resourcePrefixes, "/js/"))
      .resourceChain(cacheResources)
      .addResolver(versionResourceResolver);

    registry.addResourceHandler("/images/**")
      .addResourceLocations(elementsWithSuffix(resourcePrefixes, "/images/"))
      .resourceChain(cacheResources)
      .addResolver(versionResourceResolver);
  }

  // Keeps the input order, which sets lookup order: ["file:/res", "classpath:"] with "/css/" gives
  // ["file:/res/css/", "classpath:/css/"], and the locations are tried first to last.
  private String[] elementsWithSuffix(final List<String> inputStrings, final String suffix) {
    return inputStrings.stream().map(s -> s + suffix).toArray(String[]::new);
  }

  /*
   * In the dev profile, resource resolution will try to first load a resource
   * from the file-system entries in this list before trying to load it from the classpath.
   * In this manner, resources placed in those directories will
   * override resources of identical name when on the classpath.
   *
   * No error checking is done on the directories found.
   */
  private List<String> detectResourcePrefixes() {
    List<String> resourcePrefixes = new ArrayList<>();

    if (config.isDevProfile()) {

      // Each directory named by the system property becomes a "file:" location, ahead of every
      // other location.
      List<String> prefixesFromSysProp = config.resourceDirsFromSystemProperty()
        .stream()
        .map(dir -> FILE_PREFIX + dir)
        .toList();
      resourcePrefixes.addAll(prefixesFromSysProp);

      // also add the directory in which a known resource is found
      String resourceToFind = "css/style.css";
      // The directory where css/style.css is found is added after the system-property directories,
      // so those still win for a resource with the same name.
      String foundDir = config.directoryOfResource(resourceToFind);
      resourcePrefixes.add(FILE_PREFIX + foundDir);
      logger.debug("Added development ResourceHandlers");
    }

    // this goes after the above so it *must* be tried last
    resourcePrefixes.add("classpath:");
    logger.debug("Resource location prefixes: {}", resourcePrefixes);

    return resourcePrefixes;
  }

  @Override
  public void addInterceptors(final InterceptorRegistry registry) {

    // Both registrations are created once, before any module is seen; each qualifying module only
    // adds path patterns. If no module qualifies, neither registration gets an include pattern,
    // and Spring then applies both interceptors to every request.
    InterceptorRegistration security = registry.addInterceptor(securityInterceptor);
    InterceptorRegistration noCaching = noCachingRegistration(registry);

    modules.stream()
      .filter(com.brarorex.device.web.Module::useSecurityInterceptor)
      .forEach(module -> addModuleInterceptors(module, security, noCaching));
  }

  private InterceptorRegistration noCachingRegistration(final InterceptorRegistry registry) {
    WebContentInterceptor noCachingInterceptor = new WebContentInterceptor();
    // Matched responses get "Cache-Control: no-store".
    noCachingInterceptor.setCacheControl(CacheControl.noStore());
    return registry.addInterceptor(noCachingInterceptor);
  }

  private void addModuleInterceptors(
    final com.brarorex.device.web.Module module,
    final InterceptorRegistration security,
    final InterceptorRegistration noCaching) {

    String uriPrefix = module.uriPrefix();

    String allModulePages = "/" + uriPrefix + "/*/**";
    // Exclude paths are joined directly onto the prefix, so each needs its leading slash: "/login"
    // gives "/print/login", while "login" would give "/printlogin".
    String[] excludedPathPatterns = module.excludePaths().stream()
      .map(path -> "/" + uriPrefix + path)
      .toArray(String[]::new);

    security.addPathPatterns(allModulePages);
    if (excludedPathPatterns.length > 0) {
      security.excludePathPatterns(excludedPathPatterns);
    }
    logger.info("Added security interceptor patterns for {}: authenticated pages: {}, "
        + "excluded: {}",
      uriPrefix, allModulePages, excludedPathPatterns);

    noCaching.addPathPatterns(allModulePages);
    // Paths under /dynamic-resources/ stay free of the no-store header even when a module's
    // pattern would cover them.
    String[] noCachingExcludedPathPatterns = {"/dynamic-resources/*/**"};
    noCaching.excludePathPatterns(noCachingExcludedPathPatterns);
    logger.info("Setting cache-control to 'no-store' for {}: URI patterns: {}, excluded: {}",
      uriPrefix, allModulePages, noCachingExcludedPathPatterns);
  }

  @Override
  public Validator getValidator() {
    // In a @Configuration class, calls to a @Bean method return the container's singleton, so MVC
    // binding and method validation use the same validator.
    return validator();
  }

  @Bean(name = "validator")
  @Primary
  public LocalValidatorFactoryBean validator() {
    LocalValidatorFactoryBean validatorFactoryBean = new LocalValidatorFactoryBean();
    // Constraint messages are resolved through the composite message source instead of the default
    // bundle.
    validatorFactoryBean.setValidationMessageSource(messageSource);
    return validatorFactoryBean;
  }

  @Bean
  public MethodValidationPostProcessor methodValidationPostProcessor() {
    MethodValidationPostProcessor mvpp =
      new ExtensibleMethodValidationPostProcessor(validationInterceptor);
    // Returns the shared validator bean, so setting the message source again here affects the same
    // instance.
    LocalValidatorFactoryBean validator = validator();
    validator.setValidationMessageSource(messageSource);

    // The interceptor receives the underlying Bean Validation validator, while the post-processor
    // receives the Spring wrapper.
    validationInterceptor.setValidator(validator.getValidator());
    mvpp.setValidator(validator);

    return mvpp;
  }

  @Override
  public void addFormatters(final FormatterRegistry registry) {
    // These formatters let request parameters and form fields bind to the print-option enums from
    // text and render them back as text.
    registry.addFormatter(new ColorModeEnumFormatter());
    registry.addFormatter(new DpiEnumFormatter());
    registry.addFormatter(new DuplexModeEnumFormatter());
    registry.addFormatter(new FileTypeEnumFormatter());
    registry.addFormatter(new OrientationEnumFormatter());
    registry.addFormatter(new PaperSizeEnumFormatter());
  }

}
