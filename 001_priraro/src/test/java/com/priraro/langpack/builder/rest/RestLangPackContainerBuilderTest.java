package com.priraro.langpack.builder.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priraro.attributes.api.AttributeType;
import com.priraro.controller.schema.spi.ControllerMethod;
import com.priraro.controller.schema.spi.ControllerParam;
import com.priraro.langpack.builder.rest.parser.validation.BodyValidationResult;
import com.priraro.langpack.builder.rest.parser.validation.BodyValidator;
import com.priraro.langpack.builder.rest.parser.validation.ValidationResultEntry;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RestLangPackContainerBuilderTest {

  @Test
  public void postExampleGivesBeansAndMethod() {
    RestLangPackContainerBuilder builder = RestLangPackContainerBuilder.getBuilder("CustomerController")
        .createByExample(null, null, null,
            "POST http://localhost/customer/profile?verbose=true", null,
            "{\"name\": \"Ann\", \"age\": 7, \"tags\": [\"a\"]}", Collections.singletonMap("X-Token", "t"),
            200, null, "{\"id\": 12, \"created\": true}", null);
    RestLangPackContainer container = builder.build();
    // A built container is a copy: a later example adds a method and merges into the same bean.
    builder.createByExample(null, null, null, "PUT http://localhost/customer/profile", null,
        "{\"name\": \"Bo\"}", null, 200, null, "{\"id\": 13, \"sku\": \"x\"}", null);
    assertEquals(names("created", "id", "sku"), attributeNames(builder.build(), "CustomerProfileResult"));
    assertEquals(1, container.getControllerSchemaBuilder().build().getMethods().size());

    assertEquals(names("age", "name", "tags"), attributeNames(container, "CustomerProfileRequest"));
    assertEquals(names("created", "id"), attributeNames(container, "CustomerProfileResult"));

    ControllerMethod m = container.getControllerSchemaBuilder().build().getMethods().get(0);
    assertEquals("postCustomerProfile", m.getName());
    assertEquals(ControllerMethod.METHOD.POST, m.getMethod());
    assertEquals("customer/profile", m.getPath());
    assertEquals("CustomerProfileResult", m.getReturnType());
    List<String> params = new ArrayList<String>();
    for (ControllerParam p : m.getParameters()) {
      params.add(p.getName() + ":" + p.getStyle());
    }
    assertEquals(names("verbose:QUERY", "X-Token:HEADER", "body:PLAIN"), params);
  }

  @Test
  public void clashingElementsOfAListEachKeepTheirBean() throws Exception {
    RestLangPackContainer container = RestLangPackContainerBuilder.getBuilder("Shop").createByExample(
        "GET http://localhost/shop/orders",
        "{\"last\": {\"item\": {\"sku\": \"x\"}}, \"items\": [{\"pen\": 1}, {\"ink\": 2}, {\"pad\": 3}]}").build();
    assertEquals(names("pen"), attributeNames(container, "ShopOrdersResultItem"));
    assertEquals(names("ink"), attributeNames(container, "ShopOrdersResultItem2"));
    assertEquals(names("pad"), attributeNames(container, "ShopOrdersResultItem3"));
    String itemsType = null;
    for (AttributeType<?> at : container.getSchemaBuilders().get("ShopOrdersResult").build().getAttributes()) {
      if (at.getName().equals("items")) {
        itemsType = at.getComponentName();
      }
    }
    assertEquals("ShopOrdersResultItem", itemsType);
  }

  @Test
  public void sameNameUnderAnotherParentMergesIntoItsOwnBean() throws Exception {
    RestLangPackContainer container = RestLangPackContainerBuilder.getBuilder("Shop").createByExample(
        "GET http://localhost/shop/info",
        "{\"customer\": {\"address\": {\"city\": \"Oslo\"}},"
            + " \"store\": {\"address\": {\"street\": \"Main\", \"zip\": 1234}},"
            + " \"mall\": {\"store\": {\"address\": {\"street\": \"Side\", \"zip\": 1235, \"floor\": 2}}}}").build();
    assertEquals(names("city"), attributeNames(container, "Address"));
    assertEquals(names("floor", "street", "zip"), attributeNames(container, "StoreAddress"));
  }

  @Test
  public void invalidJsonGivesLineAndColumn() {
    BodyValidationResult result = BodyValidator.validateBody("{\n  \"a\": tru\n}",
        RestLangPackBuilderIface.ContentType.JSON);
    assertFalse(result.isValid());
    ValidationResultEntry error = result.getErrors().get(0);
    assertEquals(ValidationResultEntry.ErrorType.INVALID_FORMAT, error.getErrorType());
    assertEquals(2, error.getDocLocation().getLine());
    assertEquals(11, error.getDocLocation().getCol());
  }

  @Test
  public void exampleFetchedFromUrl() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/shop/orders", exchange -> {
      byte[] body = "[{\"item\": \"pen\", \"count\": 2}]".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream os = exchange.getResponseBody()) {
        os.write(body);
      }
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/shop/orders";
      RestLangPackContainer container = RestLangPackContainerBuilder.getBuilder("Shop").createByExample(url).build();
      assertEquals(names("count", "item"), attributeNames(container, "ShopOrdersResult"));
      ControllerMethod m = container.getControllerSchemaBuilder().build().getMethods().get(0);
      assertEquals("getShopOrders", m.getName());
      assertEquals("ShopOrdersResult", m.getReturnType());
    } finally {
      server.stop(0);
    }
  }

  private static List<String> attributeNames(RestLangPackContainer container, String bean) {
    assertTrue(container.getSchemaBuilders().keySet().toString(), container.getSchemaBuilders().containsKey(bean));
    List<String> result = new ArrayList<String>();
    for (AttributeType<?> at : container.getSchemaBuilders().get(bean).build().getAttributes()) {
      result.add(at.getName());
    }
    Collections.sort(result);
    return result;
  }

  private static List<String> names(String... names) {
    return Arrays.asList(names);
  }
}
