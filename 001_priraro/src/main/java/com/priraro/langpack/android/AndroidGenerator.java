/*
 * Generates Android Java sources and one XML type mapping from resource and controller schemas by
 * filling FreeMarker templates. Each overridden hook (generateEntity, generateController,
 * generateCommonTypes, generateMetaData) builds a String-keyed data map and passes it, a template
 * name, a target file and a label to generateOneFile. isToGenerateController skips the interfaces
 * listed in the static unsupported set. Output folders come from GeneratorOptions: getPath turns a
 * package into subdirectories and creates them, and getPackageName picks a package from an option,
 * a class's own package or a fixed default. The injected type mapper supplies the enums that
 * generateCommonTypes writes.
 */
package com.priraro.langpack.android;

import com.priraro.common.PicoUtils;
import com.priraro.inject.NamedAlias;
import com.priraro.langpack.common.AbstractLangPackGenerator;
import com.priraro.langpack.common.EnumInfo;
import com.priraro.langpack.common.GeneratorOptions;
import com.priraro.langpack.common.LangPackUtils;
import com.priraro.langpack.common.LocalTypeInfo;
import com.priraro.langpack.common.bean.ResourceNodeInfo;
import com.priraro.langpack.common.controller.ControllerClientSchema;
import com.priraro.model.api.ResourceSchemaProvider;

import freemarker.template.SimpleSequence;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Android code generators for entity meta, controller generators
 */
@Singleton
@NamedAlias("android")
public class AndroidGenerator extends AbstractLangPackGenerator
{
  public static final String JAVA_TEMPLATE_EXT = ".java.ftl";
  public static final String XML_TEMPLATE_EXT = ".xml.ftl";
  private static final String CONTROLLER_IFACE_FTL = "ControllerIface";
  private static final String CONTROLLER_FACTORY_FTL = "ControllerFactory";
  private static final String BEAN_ENTITY_FTL = "Bean";
  private static final String TYPE_MAPPER_FTL = "magnet_type_mapper";

  // Controllers for which no client code is generated
  protected static Set<String> unSupportedControllers = new HashSet<String>(Arrays.asList
      (
          "com.priraro.rest.core.SchemaService",
          "com.priraro.tasks.api.TaskInfoService",
          "com.priraro.recsys.api.RecGraphProvider",
          "com.priraro.recsys.api.RecEvaluator"
      ));
  private File beanClassesOutputDir;

  public AndroidGenerator(File templateDir, File outputDir)
  {
    super(templateDir, outputDir);
  }

  public AndroidGenerator(Class<?> clz, File outputDir)
  {
    super(clz, outputDir);
  }

  public AndroidGenerator(File outputDir)
  {
    super(AndroidGenerator.class, outputDir);
  }

  /**
   * With no output directory given, null is passed to the base class, so output paths rely on
   * GeneratorOptions.
   */
  public AndroidGenerator()
  {
    super(AndroidGenerator.class, null);
  }

  /**
   * Stores the Android validator in the inherited langValidator field so the base class works with
   * Android naming rules.
   */
  @Inject
  public void setLangValidator(AndroidLangValidator langValidator)
  {
    this.langValidator = langValidator;
  }

  /**
   * Stores the Android mapper in the inherited typeMapper field; generateCommonTypes later reads
   * its enums from it.
   */
  @Inject
  public void setTypeMapper(AndroidTypeMapper typeMapper)
  {
    this.typeMapper = typeMapper;
  }

  /**
   * Writes one bean class per resource schema to resourceOutputPath/<package
   * path>/<className>.java using the Bean.java.ftl template.
   */
  @Override
  protected void generateEntity(ResourceSchemaProvider schema)
  {
    ResourceNodeInfo resourceNodeInfo = nodeManager.getNodeInfo(schema.getAttributeSchema().getType());
    GeneratorOptions options = getOptions();
    String className = resourceNodeInfo.getEntityClassName();
    // Package precedence: the resource package option, then the node's own class package, then
    // "com.priraro.model.beans".
    String packageName = getPackageName(resourceNodeInfo.getFqClassName(), options.getResourcePackageName(),
        "com.priraro.model.beans");
    // If the node has no entity class name, the entity type becomes the class name; otherwise only
    // the simple name after the last package part is kept.
    if (null == className)
    {
      className = resourceNodeInfo.getEntityType();
      assert null != className;
    }
    else
    {
      className = LangPackUtils.getSimpleClassName(className);
    }
    LinkedList<LocalTypeInfo> parentBeanInfos = resourceNodeInfo.getParentBeansInfo();
    List<LocalTypeInfo> parentNodes;
    // Only the first parent bean is passed to the template, so a bean extends at most one parent,
    // and a parent named Object counts as none.
    if (parentBeanInfos.size() > 0
        && !parentBeanInfos.getFirst().getName().equals("Object"))
    {
      parentNodes = Collections.singletonList(parentBeanInfos.getFirst());
    }
    else
    {
      // No parent or just parent as Object - just ignore it
      parentNodes = Collections.emptyList();
    }
    Set<String> imports = null;
    // When a resource package option is set, imports are rebuilt into a sorted TreeSet from field
    // and multi-valued attribute imports; otherwise the node's own import set is used as is.
    if (PicoUtils.isStringNotEmpty(options.getResourcePackageName()))
    {
      // Now we have to add imports for package of the resources
      imports = new TreeSet<String>();
      imports.addAll(resourceNodeInfo.getFieldImports());
      imports.addAll(resourceNodeInfo.getMultiValuedAttributeImports());
    }
    else
    {
      imports = resourceNodeInfo.getImports();
    }
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("description", schema.getAttributeSchema().getDescription());
    data.put("packageName", packageName);
    data.put("className", className);
    data.put("entityName", resourceNodeInfo.getEntityType());
    data.put("parentNodes", parentNodes);
    data.put("entityDesc", resourceNodeInfo.getDescription());
    data.put("imports", imports);
    data.put("fields", resourceNodeInfo.getFields());
    generateOneFile(new File(getPath(options.getResourceOutputPath(), packageName), className
        + ".java"), getTemplate(BEAN_ENTITY_FTL, JAVA_TEMPLATE_EXT),
        data, getLang() + " Bean " + className);
  }

  @Override
  protected boolean isToGenerateController(String controllerInterfaceName)
  {
    return !unSupportedControllers.contains(controllerInterfaceName);
  }

  /**
   * Writes two files into the same package directory from one data map: the controller interface
   * and a <className>Factory class, so both templates see the same className, imports and methods.
   */
  @Override
  protected void generateController(ControllerClientSchema schema)
  {
    GeneratorOptions options = getOptions();
    String className = schema.getInterfaceClassFQName();
    className = LangPackUtils.getSimpleClassName(className);
    SimpleSequence methods = new SimpleSequence(schema.getMethods());
    Set<String> imports = schema.getImports();
    String resourcePackageName  = getPackageName(null, options.getResourcePackageName(), "com.priraro.model.beans");
    // The wildcard import for the bean package is added only if that package directory already
    // exists on disk, for example because generateEntity's getPath call created it earlier;
    // otherwise controllers are generated without it.
    if (null != resourcePackageName && nodeManager.getAllNodes().size() > 0)
    {
      // Add the imports for resources in resource package
      File packageDir = new File(options.getResourceOutputPath(), LangPackUtils.getPathFromPackage(resourcePackageName));
      if (packageDir.exists())
      {
        // This adds to the set returned by schema.getImports() directly rather than to a new set.
        imports.add(resourcePackageName + ".*");
      }
    }
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("className", className);
    data.put("imports", imports);
    data.put("methods", methods);

    // Example: with no controller package option and an interface such as
    // com.priraro.foo.MyController, the interface's own package is used; with neither,
    // com.priraro.controller.api.
    String packageName = getPackageName(schema.getInterfaceClassFQName(),
        options.getControllerIfacesPackageName(), "com.priraro.controller.api");
    data.put("packageName", packageName);
    generateOneFile(new File(getPath(options.getControllerIfacesOutputPath(), packageName), className + ".java"),
        getTemplate(CONTROLLER_IFACE_FTL, JAVA_TEMPLATE_EXT), data, getLang() + " Controller Iface " + className);

    String controllerFactoryClassName = className + "Factory";
    generateOneFile(
        new File(getPath(options.getControllerIfacesOutputPath(), packageName), controllerFactoryClassName + ".java"),
        getTemplate(CONTROLLER_FACTORY_FTL, JAVA_TEMPLATE_EXT), data, "Controller Factory for " + className);
  }

  /**
   * Writes one Java enum per enum known to the type mapper, all under the controller
   * implementations output path.
   */
  @Override
  protected void generateCommonTypes()
  {
    GeneratorOptions options = getOptions();
    Set<EnumInfo> enumInfos = typeMapper.getEnums();
    File baseDir = options.getControllerImplsOutputPath();
    for (EnumInfo e : enumInfos)
    {
      String packageName = LangPackUtils.getPackageName(e.getFullName());
      // Enums whose full name yields no package fall back to the controller implementations
      // package option.
      if (null == packageName)
      {
        packageName = options.getControllerImplsPackageName();
      }
      Map<String, Object> data = new HashMap<String, Object>();
      data.put("name", e.getName());
      data.put("packageName", packageName);
      data.put("values", new SimpleSequence(e.getValues()));
      // Unlike the other generators, the template name is built here as "Enum.java.ftl" directly
      // rather than through getTemplate.
      generateOneFile(new File(getPath(baseDir, packageName), e.getName() + ".java"), "Enum" + JAVA_TEMPLATE_EXT, data,
          getLang() + " Enum " + e.getName());
    }
  }

  /**
   * Writes a single magnet_type_mapper.xml into the base output directory, listing every resource
   * node known to the node manager.
   */
  @Override
  protected void generateMetaData()
  {
    File baseDir = getOptions().getBaseOutputDir();
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("entityMeta", new SimpleSequence(nodeManager.getAllNodes()));
    generateOneFile(new File(baseDir, TYPE_MAPPER_FTL + ".xml"), getTemplate(TYPE_MAPPER_FTL, XML_TEMPLATE_EXT), data, getLang() + " Magnet type mapping ");
  }

  private boolean isRestfulImpl(ControllerClientSchema schema, GeneratorOptions options)
  {
    return options.isControllerImplsWanted() && !options.isControllerStubImplsWanted();
  }

  private String combine(String packageName, String className)
  {
    if (null == packageName || packageName.isEmpty())
    {
      return className;
    }
    return packageName + "." + className;
  }

  @Override
  protected String getLang()
  {
    return "Android";
  }

  /**
   * A null package keeps the base directory; for example, base out and package a.b give out/a/b,
   * and missing directories are created before returning.
   */
  protected File getPath(File baseDir, String packageName)
  {
    File dir = baseDir;
    if (null != packageName)
    {
      dir = new File(dir, LangPackUtils.getPathFromPackage(packageName));
    }
    if (!dir.exists())
    {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Returns the option when it is non-empty, otherwise the package derived from className when
   * non-empty, otherwise defaultValue. For example, an empty option and a class with no derivable
   * package give defaultValue.
   */
  protected String getPackageName(String className, String fromOption, String defaultValue)
  {
    if (PicoUtils.isStringNotEmpty(fromOption))
    {
      return fromOption;
    }
    else
    {
      String fromClass = LangPackUtils.getPackageName(className);
      if (PicoUtils.isStringNotEmpty(fromClass))
      {
        return fromClass;
      }
    }
    return defaultValue;
  }
}
