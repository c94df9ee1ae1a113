<#if packageName?has_content>
package ${packageName};

</#if>
import com.priraro.core.NanoServices;

/**
 * Gives the client of the ${className} controller from the running platform.
 */
public final class ${className}Factory {

  private ${className}Factory() {
  }

  /**
   * @return the ${className} that calls the server
   */
  public static ${className} getInstance() {
    return NanoServices.getGlobalInstance().lookup(${className}.class, "rest");
  }
}
