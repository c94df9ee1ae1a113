package com.priraro.security.api.oauth;

/** An exception indicating that the method needs an OAuth authorization code. It will also contain the
 * URI to visit in order to obtain an authorization code. */
public class OAuthLoginException extends SecurityException {
  private String codeRequestUri;

  public String getCodeRequestUri() {
    return codeRequestUri;
  }

  /**
   * The authorization URI is both the exception message and the value returned by
   * getCodeRequestUri.
   */
  public OAuthLoginException(String authorizationUri) {
    super(authorizationUri);
    this.codeRequestUri = authorizationUri;
  }
}
