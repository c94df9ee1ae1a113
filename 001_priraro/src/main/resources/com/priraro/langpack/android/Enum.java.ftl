<#if packageName?has_content>
package ${packageName};

</#if>
public enum ${name} {
<#list values as v>
  ${v}<#sep>,</#sep>
</#list>
}
