<#ftl output_format="XML">
<?xml version="1.0" encoding="UTF-8"?>
<typeMapper>
<#list entityMeta as e>
  <entity type="${e.entityType}" class="${e.fqClassName?has_content?then(e.fqClassName, e.entityClassName)}" collection="${e.entityCollection!}"/>
</#list>
</typeMapper>
