package com.priraro.security.api.oauth;

import com.priraro.inject.Contract;

/** Service interface for dealing with OAuth authentication.
 */
@Contract
public interface OauthService {
  /** Built-in OAUTH providers */
  public enum OAUTH_PROVIDER { FACEBOOK, SALESFORCE, LINKEDIN, GENERIC };


  /**
   * Obtain the access token from the OAuth provider after the user granted the oauth access via login
   * prompts.
   * This function should be called as the very first thing after the oauth provider redirects back to
   * your app.
   * @param oAuthCode is the user code provided by the OAuth provider asking your app for access to
   *                  the user's account.
   * @return the access token obtained
   */
  String getAccessToken(String oAuthCode);

  /**
   * Ensures oauth is completed for the given userId before a Resource fetch occurs. This occurs after a user
   * has clicked a link/button that redirects him/her to the OAuth provider (e.g., Google).
   * @param userId is the user id for which the access is requested.
   * @return the access token if one was previously obtained with getAccessToken()
   * @throws OAuthLoginException if access token is not found. This exception includes the redirect URI
   *                             to be used to prompt user to grant access.
   */
  String ensureAccessToken(String userId) throws OAuthLoginException;

  /**
   * Ensures oauth is completed. Works similar to <code>ensureAccessToken(...)</code> except this method
   * does not return a token directly.
   * @param userId is the user id for which the access is requested.
   */
  void ensureOAuth(String userId);

  /**
   * Retrieves the OAuth login exception. This exception includes the redirect URI to be used to prompt
   * user to grant access.
   * @param userId is the user id for which the access is requested.
   * @return the OAuth exception or null if there isn't one.
   */
  OAuthLoginException getOAuthLoginException(String userId);

  /**
   * Deletes the access token from an OAuth store. Obviously, this will drop the user from your
   * application access, and force him to authorize your app again.
   * @param accessToken is the access code obtained with getAccessToken.
   */
  void deleteTokens(String accessToken);

  /**
   * Perform an action that enforces OAuth rules. OAuth action, as defined in the <code>Callable</code>
   * function, drives complete control (including access deletion) over the oauth access token. Note
   * that exceptions can be thrown, including OAuthLoginException that will re-throw throw the
   * exception.
   * @param call is the callback that will be called in the oauth context.
   * @param oAuthCode is the oAuth code to use to access the code in the call.
   * @return the result of the Callable.call() method.
   * @throws SecurityException if the Callable implementation throws an exception.
   */
  public <V> V doIt(Callable<V> call, String oAuthCode) throws SecurityException;


  /**
   * An oAuth-based callback that will require a specified access token.
   */
  public interface Callable<V> {
    /**
     * A call that will be automatically throw an OAuth expception if needed.
     * @param accessToken is the authorized access code.
     * @return the value.
     * @throws SecurityException
     */
    V call(String accessToken) throws SecurityException;
  }
}
