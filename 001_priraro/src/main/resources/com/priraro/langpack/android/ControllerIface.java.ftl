<#if packageName?has_content>
package ${packageName};

</#if>
<#list imports as i>
<#if i?keep_before_last(".") != packageName>
import ${i};
</#if>
</#list>

/**
 * Client interface of the ${className} controller.
 */
@com.priraro.inject.Contract
@com.priraro.common.api.RemoteAccessible
public interface ${className} extends com.priraro.controller.spi.Controller {
<#list methods as m>

  /**
   * ${m.description}
   */
<#if m.path != m.name>
  @javax.inject.Named("${m.path}")
</#if>
  ${m.returnType} ${m.name}(<#list m.parameters as p><#if p.optional>@com.priraro.inject.Optional </#if><#if p.nativeStyle?has_content>@${p.nativeStyle}("${p.originalName!p.name}") </#if>${p.type} ${p.name}<#sep>, </#sep></#list>);
</#list>
}
