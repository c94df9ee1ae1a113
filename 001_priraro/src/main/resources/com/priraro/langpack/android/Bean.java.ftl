<#if packageName?has_content>
package ${packageName};

</#if>
<#list imports as i>
<#if i?keep_before_last(".") != packageName>
import ${i};
</#if>
</#list>

/**
 * Bean of the entity "${entityName}". ${entityDesc}
 */
public class ${className}<#if parentNodes?has_content> extends ${parentNodes[0].name}</#if> {

  public static final String ENTITY_TYPE = "${entityName}";
<#list fields as f>

  private ${f.typeName} ${f.name};
</#list>
<#list fields as f>

  public ${f.typeName} ${f.getterName}() {
    return ${f.name};
  }

  public void ${f.setterName}(${f.typeName} ${f.name}) {
    this.${f.name} = ${f.name};
  }
</#list>
}
