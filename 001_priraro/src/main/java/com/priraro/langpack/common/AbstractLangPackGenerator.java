package com.priraro.langpack.common;

import com.priraro.common.PicoUtils;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Reference;
import com.priraro.controller.schema.spi.ControllerSchemaFactory;
import com.priraro.inject.Contract;
import com.priraro.inject.Optional;
import com.priraro.langpack.common.bean.NodeManager;
import com.priraro.langpack.common.controller.ControllerClientSchema;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.api.SimpleSchemaManager;

import freemarker.template.Configuration;
import freemarker.template.TemplateExceptionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Generates the client code of one language from FreeMarker templates: a bean per registered entity
 * schema, the controller interfaces, the common types, then the metadata.
 */
@Contract
public abstract class AbstractLangPackGenerator {

  /**
   * Class path resource listing the controller interfaces to generate, one name a line, "#" for
   * comments.
   */
  public static final String CONTROLLERS_RESOURCE = "com/priraro/langpack/common/controllers.txt";

  protected LangValidator langValidator;
  protected AbstractTypeMapper typeMapper;
  protected NodeManager nodeManager;

  private final Configuration cfg;
  private final File outputDir;
  private GeneratorOptions options;
  private List<Reference<ResourceSchemaProvider>> schemaProviders;
  private SimpleSchemaManager schemaManager;
  private Reference<ControllerSchemaFactory> controllerSchemaFactoryRef;

  /**
   * Templates are read from a folder.
   *
   * @param outputDir base output folder that replaces the options' one, or null
   */
  protected AbstractLangPackGenerator(File templateDir, File outputDir) {
    this.cfg = createConfiguration();
    try {
      cfg.setDirectoryForTemplateLoading(templateDir);
    } catch (IOException e) {
      throw new PlatformRuntimeException(e);
    }
    this.outputDir = outputDir;
  }

  /**
   * Templates are read from the class path, beside the given class.
   *
   * @param outputDir base output folder that replaces the options' one, or null
   */
  protected AbstractLangPackGenerator(Class<?> clz, File outputDir) {
    this.cfg = createConfiguration();
    cfg.setClassForTemplateLoading(clz, "");
    this.outputDir = outputDir;
  }

  private static Configuration createConfiguration() {
    Configuration result = new Configuration(Configuration.VERSION_2_3_34);
    result.setDefaultEncoding("UTF-8");
    result.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
    return result;
  }

  @Inject
  public void setSchemaProviders(List<Reference<ResourceSchemaProvider>> schemaProviders) {
    this.schemaProviders = schemaProviders;
  }

  @Inject
  @Optional
  public void setSchemaManager(SimpleSchemaManager schemaManager) {
    this.schemaManager = schemaManager;
  }

  @Inject
  @Optional
  @Named("client")
  public void setControllerSchemaFactory(Reference<ControllerSchemaFactory> factory) {
    this.controllerSchemaFactoryRef = factory;
  }

  /**
   * Prepares the options, which become read-only, and generates what they ask for.
   */
  public synchronized void process(GeneratorOptions options) throws Exception {
    if (null != outputDir && !options.isReadOnly()) {
      options.baseOutputDir(outputDir);
    }
    options.prepare();
    this.options = options;

    typeMapper.reset(options.getNamespaceMapping());
    List<ResourceSchemaProvider> schemas = new ArrayList<ResourceSchemaProvider>();
    if (null != schemaProviders) {
      for (Reference<ResourceSchemaProvider> ref : schemaProviders) {
        ResourceSchemaProvider schema = ref.get();
        if (null != schema) {
          schemas.add(schema);
          if (null != schema.getAttributeSchema().getEntityClass()) {
            typeMapper.addEntity(schema.getAttributeSchema().getEntityClass(), schema.getAttributeSchema().getType());
          }
        }
      }
    }
    nodeManager = new NodeManager(typeMapper, langValidator, schemaManager);

    // beans first: the controllers refer to them
    if (options.isBeansWanted()) {
      for (ResourceSchemaProvider schema : schemas) {
        nodeManager.addNode(schema);
      }
      for (ResourceSchemaProvider schema : schemas) {
        generateEntity(schema);
      }
    }
    if (options.isControllerIfacesWanted()) {
      ControllerSchemaFactory factory = (null == controllerSchemaFactoryRef) ? null : controllerSchemaFactoryRef.get();
      if (null == factory) {
        throw new PlatformRuntimeException("no controller schema factory for " + getLang());
      }
      for (String iface : getControllerInterfaceNames()) {
        if (isToGenerateController(iface)) {
          generateController(new ControllerClientSchema(factory, factory.getControllerSchema(iface), typeMapper,
              langValidator));
        }
      }
    }
    // the type mapper has met every type by now
    generateCommonTypes();
    generateMetaData();
  }

  protected GeneratorOptions getOptions() {
    return options;
  }

  /**
   * @return the names of the controller interfaces listed in the class path resources
   */
  protected List<String> getControllerInterfaceNames() throws IOException {
    List<String> result = new ArrayList<String>();
    Enumeration<URL> urls = AbstractLangPackGenerator.class.getClassLoader().getResources(CONTROLLERS_RESOURCE);
    while (urls.hasMoreElements()) {
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
        String line;
        while (null != (line = reader.readLine())) {
          line = line.trim();
          if (!line.isEmpty() && !line.startsWith("#") && !result.contains(line)) {
            result.add(line);
          }
        }
      }
    }
    return result;
  }

  /**
   * @return the template for the options' target SDK, "base_sdk" plus extension, if there is one,
   *         else the default "base" plus extension
   */
  protected String getTemplate(String base, String ext) {
    String sdk = (null == options) ? null : options.getTargetSdk();
    if (PicoUtils.isStringNotEmpty(sdk)) {
      String name = base + "_" + sdk + ext;
      try {
        if (null != cfg.getTemplateLoader().findTemplateSource(name)) {
          return name;
        }
      } catch (IOException e) {
        LogMessagesSingleton.get().logError(e);
      }
      LogMessagesSingleton.get().templateNotFound(getLang(), sdk);
      LogMessagesSingleton.get().fallBackSdk(getLang(), sdk);
    }
    return base + ext;
  }

  /**
   * Writes one file from a template, in UTF-8.
   *
   * @param label what is generated, for the log
   */
  protected void generateOneFile(File out, String templateName, Map<String, Object> data, String label) {
    LogMessagesSingleton.get().logGenerating(getLang(), label, out.getPath());
    File dir = out.getAbsoluteFile().getParentFile();
    if (!dir.exists()) {
      dir.mkdirs();
    }
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)) {
      cfg.getTemplate(templateName).process(data, writer);
    } catch (Exception e) {
      LogMessagesSingleton.get().logError(e);
      throw new PlatformRuntimeException(e);
    }
  }

  protected abstract void generateEntity(ResourceSchemaProvider schema);

  protected abstract boolean isToGenerateController(String controllerInterfaceName);

  protected abstract void generateController(ControllerClientSchema schema);

  protected abstract void generateCommonTypes();

  protected abstract void generateMetaData();

  protected abstract String getLang();
}
