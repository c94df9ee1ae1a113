/*
 * Infers bean schemas from an example response body so the REST builder can describe the body's
 * outer type. parseBody is the entry point. An empty body becomes Void, text becomes String, and
 * JSON is validated and read as a tree. nodeToSchemaMap then recurses through the tree, keeping
 * one AttributeSchemaBuilder per object node in rawSchemaMap and recording the parent node names
 * in schemaParentMap. When two objects resolve to the same name, addSchema reuses, merges or
 * renames them, and validateSchemas finally rejects attributes whose type could not be inferred.
 */
package com.priraro.langpack.builder.rest.parser;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeSchemaBuilder;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.AttributeType.Type;
import com.priraro.attributes.api.AttributeTypeBuilder;
import com.priraro.common.MVMap;
import com.priraro.common.PicoUtils;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.controller.schema.spi.common.SimpleParameterizedType;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.langpack.builder.rest.LogMessages;
import com.priraro.langpack.builder.rest.RestLangPackBuilderIface.ContentType;
import com.priraro.langpack.builder.rest.RestLangPackContainer;
import com.priraro.langpack.builder.rest.parser.validation.BodyValidationResult;
import com.priraro.langpack.builder.rest.parser.validation.BodyValidator;
import com.priraro.langpack.common.Inflector;
import com.priraro.langpack.common.LangPackUtils;
import com.priraro.model.api.common.AttributeTypeBuilderFactory;
import com.priraro.model.api.common.BasicAttributeSchema;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public abstract class ParsedRepresentation {
  /**
   * The logger sits in a nested holder class, so it is only created when Lazy is first touched.
   */
  static public class Lazy {
    static public final LogMessages LOG = PlatformLogMessages.get( LogMessages.class );
  }
  public final static String STRING_TYPE_NAME = String.class.getName();
  /**
   * Numeric types ordered from narrowest to widest; only the index matters. Types missing from the
   * list rank -1, so String or Boolean are never numerically compatible with anything.
   */
  protected final static List<Type> TYPE_RANKING = Arrays.asList(Type.BYTE, Type.SHORT, Type.INTEGER, Type.LONG, Type.FLOAT, Type.DOUBLE, Type.BIG_DECIMAL);
  /**
   * Insertion-ordered map from schema type name to its builder; filled during parsing and checked
   * at the end by validateSchemas.
   */
  protected Map<String, AttributeSchemaBuilder> rawSchemaMap = new LinkedHashMap<>();
  /**
   * For each schema name, holds the parent node names it was stored under; isSchemaDefined and the
   * root-level numbering in addSchema read it.
   */
  protected MVMap<String, String> schemaParentMap = new MVMap<>();
  protected String outterType;
  protected boolean isListType;
  protected ParameterizedType genericOutterType;
  protected List<String> headers;
  /**
   * Created in parseBody and used by getNodeDescription, so nodeToSchemaMap needs parseBody to
   * have set it first.
   */
  protected ObjectMapper objectMapper;
  public static final int MAX_NODE_DESCRIPTION_LINES = 20;

  /**
   * Suffix added to the base name of the root bean; it also names the parser in the
   * unsupported-content-type error.
   */
  abstract String getPostfix();

  public String getOutterType() {
    return outterType;
  }

  public boolean isListType() {
    return isListType;
  }

  public ParameterizedType getGenericOutterType() {
    return genericOutterType;
  }

  public Map<String, AttributeSchemaBuilder> getRawSchemaMap() {
    return rawSchemaMap;
  }

  public List<String> getHeaders() {
    return headers;
  }

  public void parseBody(String baseName, String body, ContentType expectedContentType) {
    if (null == body || body.trim().isEmpty()) {
      // for empty response
      outterType = Void.class.getName();
      return;
    }
    // A missing content type is guessed from the body itself; if the guess is also null, parsing
    // continues down the JSON path.
    if (null == expectedContentType) {
      expectedContentType = ExampleParser.guessContentType(body);
    }
    if (null != expectedContentType) {
      if (expectedContentType == ContentType.TEXT) {
        // only support text content with String type now
        outterType = STRING_TYPE_NAME;
        return;
      } else if (expectedContentType == ContentType.JSON) {
        // JSON type is supported for rest
      } else {
        throw new IllegalArgumentException(expectedContentType.name() + " is not supported in " + getPostfix());
      }
    }
    // The body is validated before any parsing, and an invalid body fails with the validator's own
    // result text.
    BodyValidationResult bodyValidationResult = BodyValidator.validateBody(body, expectedContentType);
    if (!bodyValidationResult.isValid()) {
      throw new IllegalArgumentException(bodyValidationResult.toString());
    }
    objectMapper = new ObjectMapper();
    try {
      JsonNode rootNode = objectMapper.readTree(body);
      JsonNode firstNode = rootNode;
      // For a root array, the first element decides between a primitive and a bean list. An empty
      // array leaves firstNode as the array itself, and that array is not primitive.
      if (rootNode.isArray()) {
        isListType = true;
        Iterator<JsonNode> iter = rootNode.getElements();
        if (iter.hasNext()) {
          firstNode = iter.next();
        }
      }
      Class<?> primitiveType = parsePrimitiveType(firstNode, null);
      if (null != primitiveType) {
        outterType = primitiveType.getName();
      } else {
        // The whole root node is passed, not firstNode, so for a list of objects every element is
        // visited and can merge into one schema.
        outterType = nodeToSchemaMap(rootNode, rawSchemaMap, baseName + getPostfix(), null);
      }

      // genericOutterType is set only for lists: a primitive list uses the Class, a bean list uses
      // the schema name string.
      if (isListType) {
        if (null != primitiveType) {
          genericOutterType = new SimpleParameterizedType(List.class, primitiveType);
        } else {
          genericOutterType = new SimpleParameterizedType(List.class, outterType);
        }
      }
    } catch (JsonProcessingException jsonEx) {
      Lazy.LOG.failedToParseContent(expectedContentType, body);
      Lazy.LOG.logException(jsonEx);
      String errorMsg = "was not the expected content type: " + expectedContentType
          + " for body, please check the format or set the content type correctly : \n" + body;
      throw new IllegalStateException(errorMsg, jsonEx);
    } catch (IllegalStateException e) {
      Lazy.LOG.failedToParseContent(expectedContentType, body);
      Lazy.LOG.logException(e);
      throw e;
    }catch (IOException e) {
      Lazy.LOG.logException(e);
      throw new PlatformRuntimeException(e);
    }
    // Runs only on the JSON path; empty and text bodies have already returned.
    validateSchemas();
  }


  /**
   * Returns the type name for a node: a generated schema name, a primitive class name, or String
   * for an unresolvable empty array. It returns null for an empty object or a JSON null.
   */
  protected String nodeToSchemaMap(JsonNode node, Map<String, AttributeSchemaBuilder> rawSchemaMap, String baseName, String parentNodeName) {
    // parentNodeName is used to find out the relationship between name of schema and its parent node
    String beanClassName = LangPackUtils.upperFirstLetter(baseName);
    if (node.isArray()) {
      Iterator<JsonNode> iter = node.getElements();
      // Element schemas are named by passing the array's name through Inflector.singularize.
      String elementName = Inflector.getInstance().singularize(baseName);
      JsonNode firstElementNode = iter.hasNext() ? iter.next() : null;
      Boolean isElementPrimitiveType = null;
      if (null != firstElementNode) {
        isElementPrimitiveType = null != parsePrimitiveType(firstElementNode, null);
      }
      // An array with more than one object element has every element converted, so differing
      // elements merge through addSchema. The first element's type name is returned. This branch
      // passes the caller's parent name on, not the array's own name.
      if (node.size() > 1 && null != isElementPrimitiveType && !isElementPrimitiveType) {
        JsonNode elementNode = firstElementNode;
        String elementTypeName = null;
        do {
          String typeName = nodeToSchemaMap(elementNode, rawSchemaMap, elementName, parentNodeName);
          if (null == elementTypeName) {
            elementTypeName = typeName;
          }
          elementNode = iter.hasNext() ? iter.next() : null;
        } while (null != elementNode);
        return elementTypeName;
      } else {
        // Single-element and primitive arrays are judged by their first element only, with the
        // array's bean name as parent.
        if (null != firstElementNode) {
          return nodeToSchemaMap(firstElementNode, rawSchemaMap, elementName, beanClassName);
        } else if (isSchemaDefined(beanClassName, parentNodeName)){
          return beanClassName;
        } else {
          // if the list has no element, we have to assume it as a list of String
          RestLangPackContainer.Lazy.LOG.ambiguousElement(beanClassName);
          return STRING_TYPE_NAME;
        }
      }
    } else if (node.isObject()) {
      int size = node.size();
      if (size > 0) {
        AttributeSchemaBuilder builder = BasicAttributeSchema.builder().type(beanClassName).entityClass(beanClassName);
        // add its json node description into the schema builder for later reference
        builder.description(getNodeDescription(node));
        Iterator<String> fieldNames = node.getFieldNames();
        // better to refactor this into validator
        Iterator<JsonNode> elements = node.getElements();
        while (elements.hasNext()) {
          JsonNode elem = elements.next();
          String fieldName = fieldNames.hasNext() ? fieldNames.next() : beanClassName;
          AttributeTypeBuilder<?> atb;
          if (elem.isContainerNode()) {
            // An empty array field gets a marker type; validateSchemas throws if the marker is
            // still there at the end.
            if (elem.isArray() && !elem.getElements().hasNext()) {
              Lazy.LOG.emptyArrayFound(fieldName);
              // we create a special marker about the attribute type for empty array node
              // we validate the hierarchy later to make sure all nodes have know types.
              atb = new EmptyListAttributeType();
            } else {
              String subResourceNodeName = nodeToSchemaMap(elem, rawSchemaMap, fieldName, beanClassName);
              if (null != subResourceNodeName) {
                Class<?> type = null;
                try {
                  // Class.forName resolves built-in names such as java.lang.String returned for
                  // primitive arrays. Generated bean names do not resolve, which leaves type null.
                  type = Class.forName(subResourceNodeName);
                } catch (ClassNotFoundException e) {
                  // ignore this error, since it may references to a newly created class
                }
                if (elem.isArray()) {
                  // Arrays always become multi-valued List attributes; the element class is null
                  // when the elements are generated beans.
                  atb = AttributeTypeBuilderFactory.getAttributeTypeBuilder(List.class, type);
                  atb.multiValued(true);
                } else if (null != type) {
                  atb = AttributeTypeBuilderFactory.getAttributeTypeBuilder(type, null);
                } else {
                  // A nested object with a generated schema becomes a MAGNET_BEAN, and
                  // componentName links it to that schema name.
                  atb = AttributeTypeBuilderFactory.getBuilderForType(Type.MAGNET_BEAN);
                }
                atb.componentName(subResourceNodeName);
              } else {
                // A null name here means the child was an empty object, so a marker type is used.
                atb = new EmptyObjectAttributeType();
              }
            }
          } else {
            // Scalar values map to their boxed class; a JSON null gets a marker that
            // validateSchemas rejects.
            Class<?> type = parsePrimitiveType(elem, fieldName);
            if (null != type) {
              atb = AttributeTypeBuilderFactory.getAttributeTypeBuilder(type, null);
            } else {
              atb = new NullValueAttributeType();
            }
          }
          // When toJavaName changes the key, the Java name is used and serializedName keeps the
          // original JSON key for mapping.
          String processedName = Inflector.getInstance().toJavaName(fieldName);
          if (fieldName.equals(processedName)) {
            atb.name(fieldName);
          } else {
            atb.name(processedName);
            atb.serializedName(fieldName);
          }
          // Every inferred attribute is optional and visible.
          atb.required(false);
          atb.visible(true);
          try {
            // Attributes are keyed by the raw JSON key. On a duplicate key the builder throws
            // "already defined", and the first definition is kept.
            builder.addAttributeType(fieldName, atb.build());
          } catch (IllegalArgumentException e) {
            if (null != e.getMessage() && e.getMessage().endsWith( "already defined")) {
              // ignore attribute already defined error in case misusing json format like below
              // {"tag": {"tag": 1}}
            } else {
              throw e;
            }
          }
        }
        // addSchema may return a name other than beanClassName when a clash forces a rename.
        return addSchema(rawSchemaMap, builder, beanClassName, parentNodeName);
      } else {
        Lazy.LOG.emptyPropertyFound(LangPackUtils.lowerFirstCase(beanClassName));
      }
    } else {
      Class<?> primitiveType = parsePrimitiveType(node, null);
      if (null != primitiveType) {
        return primitiveType.getName();
      }
    }
    return null;
  }

  //find out if it is same type in current schema map, merge types if so
  private String addSchema(Map<String, AttributeSchemaBuilder> rawSchemaMap, AttributeSchemaBuilder schemaBuilder, String baseName, String parentNodeName) {
    String baseNameToReturn = baseName;
    // When no schema has this name yet, it is stored as is and its parent is recorded.
    AttributeSchemaBuilder existingSchemaBuilder = rawSchemaMap.get(baseName);
    if (null == existingSchemaBuilder) {
      rawSchemaMap.put(baseName, schemaBuilder);
      schemaParentMap.addIfAbsent(baseName, parentNodeName);
    } else {
      AttributeSchema existingSchema = null;
      // If a parent-prefixed variant such as OrderItem already exists, the new node is compared
      // with that variant instead of the plain name.
      if ((null != parentNodeName && null != rawSchemaMap.get(getNodeNameWithParent(baseName, parentNodeName)))) {
        existingSchemaBuilder = rawSchemaMap.get(getNodeNameWithParent(baseName, parentNodeName));
        existingSchema = existingSchemaBuilder.build();
      } else {
        existingSchema = existingSchemaBuilder.build();
      }
      AttributeSchema newSchema = schemaBuilder.build();
      Lazy.LOG.sameNameForDifferentJsonNode(baseName, existingSchema.toString(), newSchema.toString());
      int commonAttributeCount = 0;
      List<AttributeType> attributesToAdd = new LinkedList<>();
      List<AttributeType> attributesToReplace = new LinkedList<>();
      // An exact match counts as common. A same-named attribute the existing one can widen into is
      // queued for replacement. A narrower new one keeps the existing type and also counts as
      // common. Anything else throws. New names are queued for addition. Example: existing
      // {id:Integer, name:String} and new {id:Double, name:String, age:Integer} give id replaced,
      // name common, age added, with a common count of 2.
      for (AttributeType newAttribute : newSchema.getAttributes()) {
        boolean found = false;
        for (AttributeType existingAttribute : existingSchema.getAttributes()) {
          if (isSameAttributeType(existingAttribute, newAttribute)) {
            found = true;
          } else if (isStringEquals(existingAttribute.getName(), newAttribute.getName())){
            if (isAttributeTypeCompatible(existingAttribute, newAttribute)) {
              attributesToReplace.add(newAttribute);
              found = true;
              Lazy.LOG.replacingAttribute(existingAttribute.getName(), baseName, existingAttribute.toString(), newAttribute.toString());
            } else if (isAttributeTypeCompatible(newAttribute, existingAttribute)) {
              found = true;
              Lazy.LOG.ignoringAttribute(existingAttribute.getName(), baseName,  existingAttribute.toString(), newAttribute.toString());              
            } else {
              Lazy.LOG.attributeConflict(existingAttribute.getName(), baseName, attributeTypeToString(existingAttribute), attributeTypeToString(newAttribute));
              throw new IllegalStateException("Type merging conflict for " + baseName + "." + existingAttribute.getName() + ":\n" 
                  + attributeTypeToString(existingAttribute) + "\n" + attributeTypeToString(newAttribute));
            }
          }
          if (found) {
            break;
          }
        }
        if (found) {
          commonAttributeCount++;
        } else {
          attributesToAdd.add(newAttribute);
        }
      }
      // Identical schemas reuse the existing type name, and the new builder is dropped.
      if (attributesToReplace.isEmpty() && commonAttributeCount == existingSchema.getAttributes().size() && commonAttributeCount == newSchema.getAttributes().size()) {
        // same type, no need to create new type
        baseNameToReturn = existingSchema.getType();
      } else {
        // Merging updates the existing builder in place and returns its type name, so both nodes
        // share one schema.
        if (toMergeType(commonAttributeCount, existingSchema, newSchema, parentNodeName)) {
          // merge type
          Lazy.LOG.mergingTwoBeanSchema(baseName, commonAttributeCount, existingSchema.toString(), newSchema.toString());
          mergeAttributeSchemaBuilder(existingSchemaBuilder, attributesToAdd, attributesToReplace, rawSchemaMap);
          baseNameToReturn = existingSchema.getType();
        } else {
          if (null != parentNodeName) {
            baseNameToReturn = getNodeNameWithParent(baseName, parentNodeName);
            // Under a parent the name is prefixed with the parent: "Item" under "Order" becomes
            // "OrderItem", then "OrderItem2", "OrderItem3" while those names are taken.
            for (int suffix = 2; rawSchemaMap.containsKey(baseNameToReturn); suffix++) {
              baseNameToReturn = getNodeNameWithParent(baseName, parentNodeName) + suffix;
            }
            schemaParentMap.addIfAbsent(baseNameToReturn, parentNodeName);
          } else {
            // A root-level clash gets a numbered name, such as "Item" followed by one more than
            // the count of recorded parents, counting up past names already taken.
            int suffix = schemaParentMap.get(baseName).size() + 1;
            baseNameToReturn = baseName + suffix;
            while (rawSchemaMap.containsKey(baseNameToReturn)) {
              baseNameToReturn = baseName + (++suffix);
            }
            schemaParentMap.addIfAbsent(baseNameToReturn, null);
          }
          // The renamed builder gets its new type and entity class before it is stored, so it does
          // not overwrite the clashing schema.
          schemaBuilder.type(baseNameToReturn).entityClass(baseNameToReturn);
          rawSchemaMap.put(baseNameToReturn, schemaBuilder);
        }
      }
    }
    return baseNameToReturn;
  }

  /**
   * Null-safe equality on the attribute's class, name, class name, actual type and component name.
   */
  private boolean isSameAttributeType(AttributeType existingAttribute, AttributeType newAttribute) {
    return existingAttribute.getClass().equals(newAttribute.getClass())
           && isStringEquals(existingAttribute.getName(), newAttribute.getName())
           && isStringEquals(existingAttribute.getClassName(), newAttribute.getClassName())
           && existingAttribute.getActualType() == newAttribute.getActualType()
           && isStringEquals(existingAttribute.getComponentName(), newAttribute.getComponentName());
  }

  // the first attribute is compatible with the second one when it is unknown or its type ranks no higher
  private boolean isAttributeTypeCompatible(AttributeType existingAttribute, AttributeType newAttribute) {
    // Example: INTEGER (2) against DOUBLE (5) is compatible, the reverse is not, and STRING
    // against anything is not.
    if (existingAttribute instanceof UnknownType) {
      return true;
    }
    int a1Rank = TYPE_RANKING.indexOf(existingAttribute.getActualType());
    int a2Rank = TYPE_RANKING.indexOf(newAttribute.getActualType());
    return (a1Rank != -1 && a1Rank <= a2Rank);
  }

  /**
   * Null-safe equality where two nulls count as equal.
   */
  private boolean isStringEquals(String s1, String s2) {
    if (null == s1) {
      return (null == s2);
    } else {
      return s1.equals(s2);
    }
  }

  /**
   * A schema already defined under this parent is always merged. Otherwise at least half of either
   * schema's attributes must be common, using integer division: with 3 existing attributes, 3/2 is
   * 1, so one shared attribute is enough. Zero common attributes never merge.
   */
  private boolean toMergeType(int commonAttributeCount, AttributeSchema existingSchema, AttributeSchema newSchema, String parentNodeName) {
    if (isSchemaDefined(newSchema.getType(), parentNodeName)) {
      // schema already defined under the same parent, always merge
      return true;
    }
    if (0 == commonAttributeCount) {
      return false;
    }
    // half to merge
    return (commonAttributeCount >= existingSchema.getAttributes().size()/2
            || commonAttributeCount >= newSchema.getAttributes().size()/2);
  }

  private void mergeAttributeSchemaBuilder(AttributeSchemaBuilder existingSchemaBuilder, List<AttributeType> attributesToAdd,
                                           List<AttributeType> attributesToReplace, Map<String, AttributeSchemaBuilder> rawSchemaMap) {
    AttributeSchemaBuilder builderToWorkOn = null;
    // A replacement needs a fresh builder built from the existing schema minus the replaced names,
    // stored under the same type name. Only the type is set on it; the entity class and
    // description are not copied.
    if (!attributesToReplace.isEmpty()) {
      AttributeSchema existingSchema = existingSchemaBuilder.build();
      AttributeSchemaBuilder builder = BasicAttributeSchema.builder().type(existingSchema.getType());
      Set replaceAttributeNames = new HashSet<>();
      for (AttributeType at : attributesToReplace) {
        replaceAttributeNames.add(at.getName());
      }
      for (AttributeType attributeType : existingSchema.getAttributes()) {
        if (!replaceAttributeNames.contains(attributeType.getName())) {
          builder.addAttributeType(attributeType.getName(), attributeType);
        }
      }
      rawSchemaMap.put(existingSchema.getType(), builder);
      builderToWorkOn = builder;
    } else {
      builderToWorkOn = existingSchemaBuilder;
    }
    // New attributes are added first, then the wider replacements.
    for (AttributeType at : attributesToAdd) {
      builderToWorkOn.addAttributeType(at.getName(), at);
    }
    for (AttributeType at : attributesToReplace) {
      builderToWorkOn.addAttributeType(at.getName(), at);
    }
  }


  /**
   * For a null parent, a schema counts as defined only when it has no recorded parents; otherwise
   * the given parent must be among them.
   */
  private boolean isSchemaDefined(String baseName, String parentNodeName) {
    return rawSchemaMap.containsKey(baseName) && ((null == parentNodeName && schemaParentMap.get(baseName).isEmpty()) 
            || (null != parentNodeName && schemaParentMap.get(baseName).contains(parentNodeName)));
  }

  private Class<?> parsePrimitiveType(JsonNode elem, String fieldName) {
    Class<?> type = null;
    // Checks run in order: int before long, and any floating or other numeric node maps to Double.
    // Container nodes fall through and return null without logging.
    if (elem.isInt()) {
      type = Integer.class;
    } else if (elem.isLong()) {
      type = Long.class;
    } else if (elem.isDouble() || elem.isFloatingPointNumber()) {
      type = Double.class;
    } else if (elem.isNumber()) {
      type = Double.class;
    } else if (elem.isTextual()) {
      type = String.class;
    } else if (elem.isBoolean()) {
      type = Boolean.class;
    } else if (elem.isBigDecimal()) {
      type = BigDecimal.class;
    } else if (elem.isNull()) {
      type = null;
      Lazy.LOG.nullPropertyFound(fieldName);
    }
    return type;
  }
  
  /**
   * Compact form used in merge-conflict logs and messages.
   */
  private static String attributeTypeToString(AttributeType attributeType) {
    return attributeType.getActualType() + " " + attributeType.getComponentName();
  }

  /**
   * Builds each stored schema and throws on the first marker attribute, asking the user to give
   * the example a real value.
   */
  private void validateSchemas() {
    for (AttributeSchemaBuilder schemaBuilder : rawSchemaMap.values()) {
      AttributeSchema schema = schemaBuilder.build();
      for (AttributeType at : schema.getAttributes()) {
        if (at instanceof NullValueAttributeType) {
          throw new IllegalStateException("Json property " + at.getName() + " is unknown. Please check if it's null." +
              " You need to set proper value for it.");
        } else if (at instanceof EmptyListAttributeType) {
          throw new IllegalStateException("Json array property " + at.getName() + " is unknown. Please check if it's empty array(" + "[]" + ")." +
              " You need to set proper value for it.");
        } else if (at instanceof EmptyObjectAttributeType) {
          throw new IllegalStateException("Json property " + at.getName() + " is unknown. Please check if it's empty object(" + "{}" + ")." +
              " You need to set proper value for it.");
        }
      }
    }
  }
  
  private String getNodeDescription(JsonNode node) {
    StringBuilder result = new StringBuilder();
    try {
      String prettyJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);
      BufferedReader bufReader = new BufferedReader(new StringReader(prettyJson));
      String line = null;
      int counter = 0;
      // readLine runs before the counter test, so after 20 lines line holds the 21st line, or null
      // if the JSON ended.
      while ((line = bufReader.readLine()) != null
              && counter < MAX_NODE_DESCRIPTION_LINES) {
        result.append(line).append(LINE_SEPARATOR);
        counter++;
      }
      // Every space in that next line, not just the leading ones, adds one space of indentation
      // before the ellipsis.
      if (counter == MAX_NODE_DESCRIPTION_LINES && null != line) {
        if (PicoUtils.isStringNotEmpty(line)) {
          for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == ' ') { // add space to align the ellipsis with the json text properly
              result.append(' ');
            }
          }
        }
        result.append("...");
        result.append(LINE_SEPARATOR);
      } 
    } catch (IOException e) {
      // On a read failure the lines collected so far are returned.
      Lazy.LOG.logException(e);
    }
    return result.toString();
  }
  /**
   * The parent name comes first: parent "Order" with base "Item" gives "OrderItem".
   */
  private String getNodeNameWithParent(String baseName, String parentNodeName) {
    return parentNodeName + baseName;
  }
  
  /**
   * Platform line separator used to join lines in node descriptions.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
