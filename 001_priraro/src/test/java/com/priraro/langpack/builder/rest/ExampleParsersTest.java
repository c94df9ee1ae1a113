package com.priraro.langpack.builder.rest;

import static org.junit.Assert.assertEquals;

import com.priraro.controller.schema.spi.ControllerMethod;
import com.priraro.langpack.builder.rest.parser.ExampleParser;
import com.priraro.langpack.builder.rest.parser.SimpleModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExampleParsersTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void exampleFileGivesModelAndMethod() throws Exception {
    File file = tmp.newFile("login.txt");
    Files.write(file.toPath(), ("# users need to log in first\n"
        + "+name postToLogin\n"
        + "+request\n"
        + "  POST http://localhost/login\n"
        + "  +headers\n"
        + "    Host: localhost\n"
        + "  +body\n"
        + "    {\n"
        + "      \"j_username\": \"user\"\n"
        + "    }\n"
        + "+response\n"
        + "  +content-type application/json\n"
        + "  +body\n"
        + "    {\"username\": \"user\", \"createdOn\": 1387857115126}\n").getBytes(StandardCharsets.UTF_8));

    SimpleModel model = new ExampleParser().parse(file.toURI().toURL());
    assertEquals("postToLogin", model.getName());
    assertEquals("POST http://localhost/login", model.getRequestUrl());
    assertEquals(Collections.singletonMap("Host", "localhost"), model.getRequestHeaders());
    String sep = ExampleParser.LINE_SEP;
    assertEquals("{" + sep + "\"j_username\": \"user\"" + sep + "}", model.getRequestBody());
    assertEquals("application/json", model.getResponseContentType());
    assertEquals("{\"username\": \"user\", \"createdOn\": 1387857115126}", model.getResponseBody());

    RestLangPackContainer container = RestLangPackContainerBuilder.getBuilder("Login")
        .createByExample(model.getName(), null, null, model.getRequestUrl(), null, model.getRequestBody(),
            model.getRequestHeaders(), 200, null, model.getResponseBody(), model.getResponseHeaders())
        .build();
    ControllerMethod m = container.getControllerSchemaBuilder().build().getMethods().get(0);
    assertEquals("postToLogin", m.getName());
    assertEquals(ControllerMethod.METHOD.POST, m.getMethod());
    assertEquals("login", m.getPath());
  }

  @Test
  public void gistGivesRequestAndResponseSections() throws Exception {
    String gist = "Find a user\n"
        + "# Request\n"
        + "GET http://localhost/users/current\n"
        + "# Response\n"
        + "{\n"
        + "  \"id\": 42,\n"
        + "  \"name\": \"Ann\"\n"
        + "}\n";
    GistParser.Result result = new GistParser().parse(new ByteArrayInputStream(gist.getBytes(StandardCharsets.UTF_8)));
    assertEquals("GET http://localhost/users/current", result.getRequest());
    assertEquals("{\n\"id\": 42,\n\"name\": \"Ann\"\n}", result.getResponse());

    RestLangPackContainer container = RestLangPackContainerBuilder.getBuilder("Users")
        .createByExample(result.getRequest(), result.getResponse()).build();
    ControllerMethod m = container.getControllerSchemaBuilder().build().getMethods().get(0);
    assertEquals("getUsersCurrent", m.getName());
    assertEquals(ControllerMethod.METHOD.GET, m.getMethod());
    assertEquals("users/current", m.getPath());
    assertEquals("UsersCurrentResult", m.getReturnType());
  }
}
