/*
 * Runs language pack generation from command-line arguments of the form name=value. start() scans
 * the arguments into languages, artifact types, an output directory and namespace mappings,
 * logging each one, and builds a GeneratorOptions from them. It starts the managed services if no
 * global service registry exists yet. Then, for each language name, it looks up the generator
 * registered under that alias and passes it the shared options.
 */
package com.priraro.langpack.common;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;

import java.io.File;

/**
 * Helper for starting up langpack generator
 *
 */
public class LangPackGeneratorStarter{
  public static final String CML_ALIAS = "langpackGen";

  public static final String ARG_LANG = "lang";
  public static final String ARG_TYPE = "type";
  public static final String ARG_OUTPUT_DIR = "outputDir";
  public static final String ARG_NAMESPACE_MAPPING = "namespaceMapping";

  public static void main(String[] args) throws Exception {
    LangPackGeneratorStarter starter = new LangPackGeneratorStarter();
    starter.start(args);
  }

  public boolean start(String[] args) throws Exception {

    if (args.length < 1) {
      throw new IllegalArgumentException("Missing argument for language type");
    }

    String[] languages = null;
    String[] types = null;
    String outputDir = null;
    String[] namespaceMappings = null;
    // Arguments are matched by prefix, so "types=entity" is treated as a type argument. The checks
    // run in order, with lang first. A repeated argument replaces its earlier value.
    for (int i = 0; i < args.length; i++) {
      if (args[i].startsWith(ARG_LANG)) {
        languages = getArgValues(args[i]);
        LogMessagesSingleton.get().langpackArg(ARG_LANG, array2String(languages));

      } else if (args[i].startsWith(ARG_TYPE)) {
        types = getArgValues(args[i]);
        LogMessagesSingleton.get().langpackArg(ARG_TYPE, array2String(types));

      } else if (args[i].startsWith(ARG_OUTPUT_DIR)) {
        outputDir = getArgValue(args[i]);
        LogMessagesSingleton.get().langpackArg(ARG_OUTPUT_DIR, outputDir);
      } else if (args[i].startsWith(ARG_NAMESPACE_MAPPING)) {
    	namespaceMappings = getArgValues(args[i]);
    	LogMessagesSingleton.get().langpackArg(ARG_NAMESPACE_MAPPING, array2String(namespaceMappings));
      }
    }

    // Also reached when a lang argument has no "=value", because getArgValues then returns null.
    if (null == languages) {
      throw new IllegalArgumentException("Missing argument for language type");
    }

    GeneratorOptions options = GeneratorOptions
       .create();
    // Unknown types are ignored; only the listed types are generated.
    if (null != types) {
      // Starts from nothing so that only the listed types are switched back on; with no type
      // argument both beans and controller interfaces are generated.
      options.wantBeans(false).wantControllerIfaces(false);
      for (String type : types) {
        if ("entity".equals(type)) { //$NON-NLS-1$
          options.wantBeans(true);
        } else if ("controller".equals(type)) { //$NON-NLS-1$
          options.wantControllerIfaces(true);
        }

      }
    } else {
      options.wantBeans(true).wantControllerIfaces(true);
    }

    if (null != outputDir) {
      options.baseOutputDir(new File(outputDir));
    }
	if (null != namespaceMappings) {
	  // With "namespaceMapping=a=x,b=y", the value after the first '=' is "a=x,b=y". It is split
	  // on commas into "a=x" and "b=y", and each is parsed by GeneratorOptions.
	  for (String m : namespaceMappings) {
		options.namespaceMapping(m);
	  }
    }

    // Services are started only when no global instance exists, so an already running registry is
    // reused.
    if (null == NanoServices.getGlobalInstance()) {
      ManagedServices.start(null, null);
    }
    NanoServices services = NanoServices.getGlobalInstance();
    // Every language is processed with the same options instance. An unknown alias aborts the loop
    // with PlatformRuntimeException, and exceptions from process() propagate unchanged.
    for (String language : languages) {
    	 if (null == language || language.length() < 1) {
    	      continue;
    	    }
        AbstractLangPackGenerator service = lookupByName(services, AbstractLangPackGenerator.class, language.trim());
        try { service.process(options); } catch(Exception t) { throw t; }
    }

    // Normal completion always returns false.
    return false;
  }

  private  <T> T lookupByName(NanoServices services, Class<T> clazz, String alias) {
    T lookup = services.lookupFirst(clazz, null, alias);
    if (null != lookup) {
      return lookup;
    }
    throw new PlatformRuntimeException("could not find service for: " + alias);
  }

  private String getArgValue(String arg) {
    int pos = arg.indexOf("="); //$NON-NLS-1$
    // Requires a non-empty name before '='. An argument starting with '=' or lacking '=' yields
    // null.
    return (pos > 0) ? arg.substring(pos + 1) : null;
  }

  private String[] getArgValues(String arg) {
    return getArgValues(arg, ","); //$NON-NLS-1$
  }

  private String[] getArgValues(String arg, String splitter) {
    String[] result = null;
    String argValue = getArgValue(arg);
    if (null != argValue) {
      // The splitter is a regular expression; String.split drops trailing empty strings, so "a,b,"
      // gives two values.
      result = argValue.split(splitter);
    }
    return result;
  }

  private String array2String(String arr[]) {
    StringBuffer result = new StringBuffer();
    // an argument given without "=value" has no values
    if (null == arr) {
      return result.toString();
    }
    for (int i = 0; i < arr.length; i++) {
      // Each value is followed by " , ", so {"a","b"} logs as "a , b , ".
      result.append(arr[i]).append(" , "); //$NON-NLS-1$
    }
    return result.toString();
  }

}
