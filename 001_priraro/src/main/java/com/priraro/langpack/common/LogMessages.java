/*
 * Declares the log and help messages of the language pack generator as an annotated interface. The
 * resource strings supply command descriptions. Each logging method carries a numeric code, a
 * severity and a message pattern whose {0}, {1} and {2} placeholders take the method arguments in
 * order. Codes are unique across methods.
 */
package com.priraro.langpack.common;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Resource;
import com.priraro.i18n.Severity;
import com.priraro.i18n.Thrown;
import com.priraro.langpack.common.controller.ControllerClientMethod;

@LogBundle
public interface LogMessages {

  @Resource("Generate  REST API client language package.")
  String genLangpackMessage();

  /**
   * The argument names and type values listed here match what LangPackGeneratorStarter parses:
   * lang, type with entity or controller, outputDir, and comma-separated namespaceMapping entries.
   */
  @Resource("Generate  REST API client language package. The arguments are : \n" +
            "lang=L (mandatory) : language to generate, choose from android\n" +
            "type=T : artifacts to generate, choose from entity, controller or entity,controller\n" +
            "outputDir=D : path to the output of generation\n" +
            "namespaceMapping=ns=pkg : namespace for a package, several separated by ','")
  String genLangpackLongMessage();

  @Code(1)
  @Severity(Level.INFO)
  @Message("Generating for {0}:{1}. Generated file: {2}")
  void logGenerating(String sdk, String type,String file);

  @Code(2)
  @Severity(Level.FINE)
  @Message("Converting Controller method {0}.{1}")
  void logConvertingControllerMethod(String controller, String method);

  @Code(3)
  @Severity(Level.FINE)
  @Message("Converting Controller method {0}.{1} : {2}")
  void logConvertedControllerMethod(String controller, String method,ControllerClientMethod fine);

  /**
   * Called once for each recognised command-line argument, with the argument name and its value
   * joined into one string.
   */
  @Code(10)
  @Severity(Level.INFO)
  @Message("Langpack generation args, {0} : {1}")
  void langpackArg(String name, String value);


  @Code(20)
  @Severity(Level.SEVERE)
  @Message("ERROR : {0}")
  void logError(String msg);

  @Code(21)
  @Severity(Level.SEVERE)
  @Message("ERROR : {0}")
  @Thrown
  void logError(Throwable fatal);


  @Code(30)
  @Severity(Level.INFO)
  @Message("Info : {0}")
  void logInfo(String msg);

  @Code(40)
  @Severity(Level.WARNING)
  @Message("WARNING : {0}")
  void logWarning(String msg);

  /**
   * Takes the language first and the SDK second, matching the order of {0} and {1} in the message.
   */
  @Code(50)
  @Severity(Level.WARNING)
  @Message("Can't find template for {0}, fall back to default sdk {1}")
  void fallBackSdk(String lang,String targetSdk);


  @Code(60)
  @Severity(Level.FINE)
  @Message("Template for lang {0} target sdk {1} doesn't exist")
  void templateNotFound(String lang,String targetSdk);


}
