/*
 * Holds the switches, output directories, package names, target SDK and namespace mappings that
 * language pack generators read. A caller configures it through chained mutators that return the
 * same instance. Each mutator first checks that the options are still writable. prepare() then
 * marks the options read-only, joins each wanted relative output path onto baseOutputDir and
 * creates those directories. The getters hand the resolved locations to the generators. Two rules
 * tie the flags together: resource relationships imply beans, and stub controller implementations
 * turn controller implementations on.
 */
package com.priraro.langpack.common;

import com.priraro.common.NanoUtils;
import com.priraro.common.PicoUtils;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.ReadOnlyTarget;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common generation options for all language packs.
 *
 */
public class GeneratorOptions implements ReadOnlyTarget, Cloneable {

  public static final String DEFAULT_BEAN_PACKAGE = "com.priraro.model.beans";
  public static final String DEFAULT_CONTROLLER_IF_PACKAGE = "com.priraro.controller.api";
  public static final String DEFAULT_CONTROLLER_IMPL_PACKAGE = "com.priraro.controller.impl";


  /**
   * Set by setReadOnly() or prepare() and never cleared here; once true, every mutator fails
   * through assertNotReadyOnly().
   */
  private boolean isReadOnly;

  private boolean beansWanted;

  private boolean resourceRelationshipsWanted;

  private boolean controllerIfacesWanted;

  private boolean controllerImplsWanted;

  private boolean controllerStubImplsWanted;

  private File  baseOutputDir;

  /**
   * Holds the caller's relative path until prepare() replaces it with the path resolved against
   * baseOutputDir, or with baseOutputDir itself.
   */
  private File   beansRelativePath;

  private File   controllerIfacesRelativePath;

  private File   controllerImplsRelativePath;

  private String beansPackageName;

  private String controllerIfacesPackageName;

  private String controllerImplsPackageName;
  private String targetSdk;


  private Map<String,String> namespaceMapping;

  /**
   * The defaults are applied first and then overwritten by the source's values. The read-only flag
   * is not copied, so a clone of prepared options is writable again, and the namespace map always
   * starts empty.
   */
  protected GeneratorOptions(GeneratorOptions another) {

    this.beansWanted = true;
    this.resourceRelationshipsWanted = false;
    this.controllerIfacesWanted = true;
    this.controllerImplsWanted = false;
    this.controllerStubImplsWanted = false;

    namespaceMapping = new HashMap<String,String>();

    if (null != another) {
      this.beansWanted = another.beansWanted;
      this.resourceRelationshipsWanted = another.resourceRelationshipsWanted;
      this.controllerIfacesWanted = another.controllerIfacesWanted;
      this.controllerImplsWanted = another.controllerImplsWanted;

      this.baseOutputDir = another.baseOutputDir;
      this.beansRelativePath = another.beansRelativePath;
      this.controllerIfacesRelativePath = another.controllerIfacesRelativePath;
      this.controllerImplsRelativePath = another.controllerImplsRelativePath;

      this.beansPackageName = another.beansPackageName;
      this.controllerIfacesPackageName = another.controllerIfacesPackageName;
      this.controllerImplsPackageName = another.controllerImplsPackageName;
      this.targetSdk = another.targetSdk;
    }
    // The working directory decides the default base: if ./target exists, output goes to
    // ./target/generated-sources, otherwise to the current directory. Nothing is created on disk
    // here.
    if (null == baseOutputDir)
    {
      boolean isMavenBased = new File("./target").exists();
      baseOutputDir = (isMavenBased)?new File(NanoUtils.combinePaths(new String[]{".","target","generated-sources"})):new File("./");

    }
  }

  public static GeneratorOptions create() {
    return new GeneratorOptions(null);
  }

   public File getBaseOutputDir() {
    return baseOutputDir;
  }

  /**
   * Unlike the default base, a directory passed here is created at once if it is missing; the
   * result of mkdirs() is not checked.
   */
  public synchronized GeneratorOptions baseOutputDir(File baseOutputDir) {
    assertNotReadyOnly();
    this.baseOutputDir = baseOutputDir;
    if (!baseOutputDir.exists()) {
      baseOutputDir.mkdirs();
    }
    return this;
  }

  public boolean isBeansWanted() {
    return beansWanted;
  }

  public synchronized GeneratorOptions wantBeans(boolean isWanted) {
    assertNotReadyOnly();
    this.beansWanted = isWanted;
    // Keeps the rule that relationships cannot be wanted without beans;
    // wantResourceRelationships(true) enforces the other direction.
    if (!isWanted)
    {
      resourceRelationshipsWanted = false;
    }
    return this;
  }

  public synchronized GeneratorOptions wantBeans(File relativePath,
                                                 String packageName) {
    assertNotReadyOnly();
    this.beansRelativePath = relativePath;
    this.beansPackageName = packageName;
    return this.wantBeans(true);
  }

  public String getResourcePackageName() {
    return beansPackageName;
  }

  public File getResourceOutputPath() {
    // The != is an identity check, which is how a path that prepare() set to baseOutputDir itself
    // is recognised. Before prepare() this returns the unresolved relative path.
    return (null!= beansRelativePath && (beansRelativePath != baseOutputDir))?beansRelativePath:getBaseOutputDir();
  }

  public boolean isResourceRelationshipsWanted() {
    return this.resourceRelationshipsWanted;
  }

  public String getTargetSdk() {
      return targetSdk;
  }

    public boolean isLiteTarget() {
      // A target SDK of "lite2" gives true; "android", an empty string or null gives false.
      return PicoUtils.isStringNotEmpty(targetSdk) && targetSdk.startsWith("lite");
    }

  public synchronized GeneratorOptions wantResourceRelationships(boolean isWanted) {
    assertNotReadyOnly();
    this.resourceRelationshipsWanted = isWanted;
    if (isWanted)
      beansWanted = true;
    return this;
  }

  public boolean isControllerIfacesWanted() {
    return controllerIfacesWanted;
  }

  public synchronized GeneratorOptions wantControllerIfaces(boolean isWanted) {
    assertNotReadyOnly();
    this.controllerIfacesWanted = isWanted;
    return this;
  }

  public synchronized GeneratorOptions wantControllerIfaces(File relativePath,
                                                            String packageName) {
    assertNotReadyOnly();
    this.controllerIfacesRelativePath = relativePath;
    this.controllerIfacesPackageName = packageName;
    return this.wantControllerIfaces(true);
  }

  public String getControllerIfacesPackageName() {
    return controllerIfacesPackageName;
  }

  public File getControllerIfacesOutputPath() {
    return (null!= controllerIfacesRelativePath && (controllerIfacesRelativePath !=baseOutputDir))?controllerIfacesRelativePath:getBaseOutputDir();
  }


  public boolean isControllerImplsWanted() {
    return controllerImplsWanted;
  }

  public synchronized GeneratorOptions wantControllerImpls(boolean isWanted) {
    assertNotReadyOnly();
    this.controllerImplsWanted = isWanted;
    return this;
  }

  public synchronized GeneratorOptions wantControllerImpls(File relativePath,
                                                           String packageName) {
    assertNotReadyOnly();
    this.controllerImplsRelativePath = relativePath;
    this.controllerImplsPackageName = packageName;
    return this.wantControllerImpls(true);
  }

  public synchronized GeneratorOptions targetSdk(String sdkVersion) {
    assertNotReadyOnly();
    this.targetSdk = sdkVersion;
    return this;
  }


  public boolean isControllerStubImplsWanted() {
    return controllerStubImplsWanted;
  }

  public synchronized GeneratorOptions wantControllerStubImpls(boolean isWanted)
  {
    assertNotReadyOnly();
    controllerStubImplsWanted = isWanted;
      // Enabling stubs also enables controller implementations, while disabling stubs leaves that
      // flag as it was.
      return  isWanted?wantControllerImpls(isWanted):this;
  }


  public String getControllerImplsPackageName() {
    return controllerImplsPackageName;
  }

  public File getControllerImplsOutputPath() {
    return (null!= controllerImplsRelativePath && (controllerImplsRelativePath !=baseOutputDir))?controllerImplsRelativePath:getBaseOutputDir();
  }

  public synchronized GeneratorOptions namespaceMapping(String namespaceMapping) {
    assertNotReadyOnly();
	addNamespaceMapping(namespaceMapping);
    return this;
  }

  public synchronized  GeneratorOptions prefix( String prefix) {
	assertNotReadyOnly();
	// Stored under the key "*" in the same map as the namespace mappings, so a mapping whose
	// namespace is "*" overwrites the prefix, and the reverse.
	namespaceMapping.put("*", prefix);
    return this;
  }

  public synchronized  GeneratorOptions namespaceMapping(List<String> mappings) {
	  assertNotReadyOnly();
	for(String m : mappings){
	  addNamespaceMapping(m);
	}
    return this;
  }

  public Map<String,String> getNamespaceMapping(){
	// Returns the internal map itself, not a copy.
	return namespaceMapping;
  }

  @Override
  public GeneratorOptions clone() {
    return new GeneratorOptions(this);
  }

  @Override
  public boolean isReadOnly() {
    return isReadOnly;
  }

  @Override
  public void setReadOnly() {
    isReadOnly = true;
  }

  /**
   * Every mutator calls this before changing state, so after prepare() any setter throws
   * IllegalStateException.
   */
  protected void assertNotReadyOnly()
  {
    if (isReadOnly)  throw new IllegalStateException();
  }

  @Override
  public synchronized void prepare() throws PlatformRuntimeException {
    // Read-only is set before the paths are resolved, so no setter can change them while
    // directories are being created.
    setReadOnly();

    if (null == baseOutputDir)
    {
      boolean isMavenBased = new File("./target").exists();
      baseOutputDir = (isMavenBased)?new File(NanoUtils.combinePaths(new String[]{".","target","generated-sources"})):new File("./");
      baseOutputDir.mkdirs();
    }

    if (isBeansWanted()) {
      // If baseOutputDir is ./target/generated-sources and the relative path is "beans", the path
      // becomes that directory joined with "beans" and is created. A null path, or one that is
      // baseOutputDir itself, collapses to baseOutputDir. Unwanted categories keep their raw
      // relative path.
      if (null != beansRelativePath && (beansRelativePath != baseOutputDir) ) {
        beansRelativePath = new File(NanoUtils.combinePaths(new String[]{baseOutputDir
              .getPath(), beansRelativePath.getPath()}));
        beansRelativePath.mkdirs();
      }
      else
      {
        beansRelativePath = baseOutputDir;
      }
    }
    if (isControllerIfacesWanted())
    {
      if (null != controllerIfacesRelativePath && (controllerIfacesRelativePath != baseOutputDir) ) {
        controllerIfacesRelativePath = new File(NanoUtils.combinePaths(new String[]{baseOutputDir
              .getPath(), controllerIfacesRelativePath.getPath()}));
        controllerIfacesRelativePath.mkdirs();
      }
      else {
        controllerIfacesRelativePath = baseOutputDir;
      }
    }
    if (isControllerImplsWanted())
    {
      if (null != controllerImplsRelativePath && (controllerImplsRelativePath != baseOutputDir) ) {
        controllerImplsRelativePath = new File(NanoUtils.combinePaths(new String[]{baseOutputDir
              .getPath(), controllerImplsRelativePath.getPath()}));
        controllerImplsRelativePath.mkdirs();
      }
      else {
        controllerImplsRelativePath = baseOutputDir;
      }
    }
  }

  private void addNamespaceMapping(String namespaceMapping){
	if(NanoUtils.isStringNotEmpty(namespaceMapping)){
	  // A mapping must contain exactly one '=' to be kept. For example, "ns=pkg" stores ns→pkg,
	  // while "a=b=c" (three parts) and "ns=" (split drops the trailing empty part, leaving one)
	  // are silently ignored. A repeated namespace overwrites the earlier entry.
	  String[] parts = namespaceMapping.split("=");
	  if(parts.length == 2){
		this.namespaceMapping.put(parts[0].trim(), parts[1].trim());
	  }
	}
  }




}
