package com.priraro.langpack.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LangPackGeneratorStarterTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The starter leaves the platform running, as a program's main does. */
  @After
  public void stopKernel() {
    if (null != ManagedServices.resume()) {
      ManagedServices.resume().stop(null);
    }
  }

  @Test
  public void writesBeansControllersAndMetadataThatCompile() throws Exception {
    File out = tmp.newFolder("out");
    assertFalse(new LangPackGeneratorStarter().start(new String[] { "lang=android", "outputDir=" + out.getPath() }));

    String user = read(new File(out, "com/priraro/user/api/User.java"));
    assertTrue(user, user.contains("public class User"));
    assertTrue(user, user.contains("public String getPrimaryEmailAddress()"));
    String login = read(new File(out, "com/priraro/login/api/LoginController.java"));
    assertTrue(login, login.matches("(?s).*String login\\(.*String authority, .*String name, .*String password\\);.*"));
    assertTrue(new File(out, "com/priraro/login/api/LoginControllerFactory.java").exists());
    assertFalse("skipped by the generator", new File(out, "com/priraro/rest/core/SchemaService.java").exists());
    assertTrue(read(new File(out, "magnet_type_mapper.xml")).contains("type=\"user\""));

    List<String> args = new ArrayList<String>();
    args.add("-d");
    args.add(tmp.newFolder("classes").getPath());
    args.add("-cp");
    args.add(System.getProperty("java.class.path"));
    try (Stream<Path> files = Files.walk(out.toPath())) {
      args.addAll(files.map(Path::toString).filter(p -> p.endsWith(".java")).collect(Collectors.toList()));
    }
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])));
  }

  @Test
  public void typeEntityWritesNoController() throws Exception {
    File out = tmp.newFolder("entities");
    new LangPackGeneratorStarter().start(new String[] { "lang=android", "type=entity", "outputDir=" + out.getPath() });
    assertTrue(new File(out, "com/priraro/user/api/User.java").exists());
    assertFalse(new File(out, "com/priraro/login/api/LoginController.java").exists());
    assertTrue(new File(out, "magnet_type_mapper.xml").exists());
  }

  @Test
  public void namespaceMappingReachesTheTypeMapper() throws Exception {
    File out = tmp.newFolder("ns");
    new LangPackGeneratorStarter().start(new String[] { "lang=android", "type=entity", "outputDir=" + out.getPath(),
        "namespaceMapping=com.priraro.user.api=UA,*=X,bad" });
    AbstractTypeMapper mapper = NanoServices.getGlobalInstance()
        .lookupFirst(AbstractLangPackGenerator.class, null, "android").typeMapper;
    assertEquals("UA", mapper.getNamespace("com.priraro.user.api.User"));
    assertEquals("X", mapper.getNamespace("com.other.Thing"));
  }

  @Test(expected = PlatformRuntimeException.class)
  public void unknownLanguage() throws Exception {
    new LangPackGeneratorStarter().start(new String[] { "lang=cobol", "outputDir=" + tmp.newFolder("cobol").getPath() });
  }

  @Test(expected = IllegalArgumentException.class)
  public void missingLanguage() throws Exception {
    new LangPackGeneratorStarter().start(new String[] { "type=entity" });
  }

  private static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }
}
