package com.priraro.connection.restlike;

import com.priraro.api.MagnetUri;
import com.priraro.connection.ConnectionService;
import com.priraro.inject.Contract;
import com.priraro.model.api.ResourceQuery;

import java.io.Closeable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Connection service is used to make http connections.
 */
@Contract
public interface MagnetRestLikeConnectionService extends ConnectionService, Closeable {
  /**
   * The cookie name to look for on the domain to find the session id.
   */
  public final static String SESSION_ID_NAME = "jsessionid";

  /**
   * Pre-configured accept header for expecting a simple string as the return value.
   */
  public final static AbstractHeader ACCEPT_MEDIA_TYPE_TEXT_PLAIN = new AbstractHeader("Accept", "text/plain") {
  };
  /**
   * Pre-configured accept header for expecting JSON data as the return value.
   */
  public final static AbstractHeader ACCEPT_MEDIA_TYPE_APPLICATION_JSON = new AbstractHeader("Accept", "application/json") {
  };
  /**
   * Pre-configured accept header for expecting a multi part message as the return value.
   */
  public final static AbstractHeader ACCEPT_MEDIA_TYPE_MULTIPART_RELATED = new AbstractHeader("Accept", "multipart/related") {
  };

  /**
   * This asks for JSON, like the plain JSON header above, but adds a magnet-type parameter after
   * the semicolon. An exact string match against "application/json" will not equal this value. A
   * check that the header is JSON has to look only at the part before the semicolon. Like the
   * other headers, it is an anonymous subclass, so it shares one instance across all callers.
   */
  public final static AbstractHeader ACCEPT_MEDIA_TYPE_APPLICATION_JSON_CONTROLLER_RESULT = new AbstractHeader("Accept", "application/json; magnet-type=controller-result"){};

  // Identifiers for common headers.
  public final static String HEADER_ACCEPT = "Accept";
  /**
   * Servers send this header with a 201 reply to give the address of the newly created resource.
   * The value may be absolute or relative to the request URL, so it may need resolving before use.
   */
  public final static String HEADER_LOCATION_NAME = "Location";
  /**
   * HTTP header names are case-insensitive. A lookup of "content-type" must match this constant,
   * so comparisons against any of these names should ignore case.
   */
  public final static String HEADER_CONTENT_TYPE = "Content-Type";
  /**
   * By HTTP rules, this header counts bytes, not characters. A body of "é" is one char but two
   * bytes in UTF-8, so the header must say 2. Deriving the value from String.length() would give 1
   * and cut off the body.
   */
  public final static String HEADER_CONTENT_LENGTH = "Content-Length";

  // Common HTTP status codes.
  public final static int HTTP_STATUS_OK = HttpURLConnection.HTTP_OK;
  /**
   * Each of these codes is an alias of the HttpURLConnection constant. They therefore hold the
   * same ints that getResponseCode() returns and can be compared with == directly. HTTP_STATUS_OK
   * just above uses the same aliasing.
   */
  public final static int HTTP_STATUS_CREATED = HttpURLConnection.HTTP_CREATED;
  /**
   * A 204 response carries no body, so any code that branches on this status should not try to
   * read or parse one. Otherwise an empty stream would reach the parser.
   */
  public final static int HTTP_STATUS_NOCONTENT = HttpURLConnection.HTTP_NO_CONTENT;
  /**
   * A 401 means the request lacked valid credentials. This is separate from 403 below, where
   * credentials were accepted but access is refused, so the two should not be merged in status
   * checks.
   */
  public final static int HTTP_STATUS_UNAUTHORIZED = HttpURLConnection.HTTP_UNAUTHORIZED;
  /**
   * Retrying a 403 with the same session is expected to give the same answer. Unlike 401, fresh
   * credentials are not the remedy.
   */
  public final static int HTTP_STATUS_FORBIDDEN = HttpURLConnection.HTTP_FORBIDDEN;
  /**
   * A 404 can come back for a wrong path as well as for a missing resource. Paths built relative
   * to a base URI, as the buildRelative methods describe, will hit this when a leading "/" sends
   * the path to the host root instead of the base.
   */
  public final static int HTTP_STATUS_NOTFOUND = HttpURLConnection.HTTP_NOT_FOUND;
  /**
   * A 410 reports that the resource is gone for good. A 404 does not say whether the absence is
   * lasting, so code that treats both alike loses that difference.
   */
  public final static int HTTP_STATUS_ERROR_GONE = HttpURLConnection.HTTP_GONE;
  /**
   * HttpURLConnection defines no constant for 418, so the number is written out here. Unlike the
   * codes above it, nothing in the platform keeps it in step. Any comparison against a response
   * code has to use this literal value.
   */
  public final static int HTTP_STATUS_IM_A_TEAPOT = 418;

  /**
   * Get the protocol selected.  This should be either http or https.
   * @return The selected protocol as specified in the properties of the current service.
   */
  public String getSelectedProtocol();

  /**
   * Given a relative path, creates a POST request.  The system will automatically calculate the full URL based on the
   * connection parameters (host, scheme and port).
   * @param path The path relative to be used relative to the root of the server.
   * @return A POST request object to build a working HTTP POST from.
   */
  public PostRequest buildPost(String path);

  /**
   * Create a Post request to the specified URL.
   * @param url The full URL including any host and path information to use.
   * @return A post request.
   */
  public PostRequest buildPost(URL url);

  /**
   * A helper method used to create a POST requests relative to an existing URI.  This method will bind the base path
   * of the resource at the supplied base URI and then append the supplied relative URI to this.  This means that
   * passing "/something/data" as the base and "otherResource" as the relative path the resulting URI will be pointing
   * to "/something/data/otherResource".  Note that the relative string has no leading path delimiter (i.e., "/").  If
   * this is present, it will create a path of "/otherResource" relative to the host, not the base URI as in the example
   * above.
   * @param baseUri The base URI to pull the last path component to bind the relative path to.
   * @param relativePath The relative path to append to the base.
   * @return A POST request object to build a working HTTP POST from.
   */
  public PostRequest buildRelativePost(MagnetUri baseUri, String relativePath);

  /**
   * Given a relative path, creates a GET request.  The system will automatically calculate the full URL based on the
   * connection parameters (host, scheme and port).
   * @param path The path relative to be used relative to the root of the server.
   * @return A GET request object to build a working HTTP GET from.
   */
  public GetRequest buildGet(String path);

  /**
   * Given a relative path, creates a GET request.  The system will automatically calculate the full URL based on the
   * connection parameters (host, scheme and port).
   * @param path The path relative to be used relative to the root of the server.
   * @param query The optional query parameters to append to the request.
   * @return A GET request object to build a working HTTP GET from.
   */
  public GetRequest buildGet(String path, ResourceQuery query);

  /**
   * A simple helper method to convert a Magnet based URI into a proper GET request.
   * @param magnetUri The URI of the magnet resource to build a GET call for.
   * @param query Optional query parameters to add to the query parameters.
   * @return A get request to the resource described by the supplied URI.
   */
  public GetRequest buildGet(MagnetUri magnetUri, ResourceQuery query);

  /**
   * Create a generic GET request for the given target URL not using a URL folder.
   * @param targetUrl The target full URL by to build the GET request for.  Note that the caller must already know all
   * the context needed (i.e. server, port and app name.)
   * @return A get request object pointing to the fully qualified URL supplied.
   */
  public GetRequest buildGet(URL targetUrl);

  /**
   * Create a generic GET request for the given target URL not using a URL folder.
   * @param targetUrl The target full URL by to build the GET request for.  Note that the caller must already know all
   * the context needed (i.e. server, port and app name.)
   * @param query Optional query parameters to add to the query parameters.
   * @return A get request object pointing to the fully qualified URL supplied.
   */
  public GetRequest buildGet(URL targetUrl, ResourceQuery query);

  /**
   * Creates a GET request for a root context off the magnet service root.
   * @param rootContext The root context to target.
   * @return A get request for the specified root context off the magnet service root.
   */
  public GetRequest buildRootGet(String rootContext);

  /**
   * A helper method used to create GET requests relative to an existing URI.  This method will bind the base path
   * of the resource at the supplied base URI and then append the supplied relative URI to this.  This means that
   * passing "/something/data" as the base and "otherResource" as the relative path the resulting URI will be pointing
   * to "/something/data/otherResource".  Note that the relative string has no leading path delimiter (i.e., "/").  If
   * this is present, it will create a path of "/otherResource" relative to the host, not the base URI as in the example
   * above.
   * @param baseUri The base URI to pull the last path component to bind the relative path to.
   * @param relativePath The relative path to append to the base.
   * @param query An optional query object to build the request with.  If this parameter is non null, this will be
   * applied to the request.
   * @return A GET request object to build a working HTTP GET from.
   */
  public GetRequest buildRelativeGet(MagnetUri baseUri, String relativePath, ResourceQuery query);

  /**
   * Given a relative URI, creates a put method relative to the root of the domain.  This does not handle any context
   * processing.
   * @param magnetUri The URI of the resource to create the "put" for.
   * @return A Put request object pointing to the supplied resource URI.
   */
  public PutRequest buildPut(MagnetUri magnetUri);

  /**
   * Given a relative path, creates a PUT request.  The system will automatically calculate the full URL based on the
   * connection parameters (host, scheme and port).
   * @param path The path relative to be used relative to the root of the server.
   * @return A PUT request object to build a working HTTP PUT from.
   */
  public PutRequest buildPut(String path);

  /**
   * A helper method used to create PUT requests relative to an existing URI.  This method will bind the base path
   * of the resource at the supplied base URI and then append the supplied relative URI to this.  This means that
   * passing "/something/data" as the base and "otherResource" as the relative path the resulting URI will be pointing
   * to "/something/data/otherResource".  Note that the relative string has no leading path delimiter (i.e., "/").  If
   * this is present, it will create a path of "/otherResource" relative to the host, not the base URI as in the example
   * above.
   * @param baseUri The base URI to pull the last path component to bind the relative path to.
   * @param relativePath The relative path to append to the base.
   * @return A PUT request object to build a working HTTP PUT from.
   */
  public PutRequest buildRelativePut(MagnetUri baseUri, String relativePath);

  /**
   * Given a relative path, creates a DELETE request.  The system will automatically calculate the full URL based on the
   * connection parameters (host, scheme and port).
   * @param path The path relative to be used relative to the root of the server.
   * @return A DELETE request object to build a working HTTP DELETE from.
   */
  public DeleteRequest buildDelete(String path);

  /**
   * Builds a delete http request given a magnet URI.
   * @param magnetUri The magnet URI to delete using DELETE.
   * @return A delete request object, easily convertible to a DELETE http request.
   */
  public DeleteRequest buildDelete(MagnetUri magnetUri);

  /**
   * Creates a DELETE request given a URL leading to the resource to delete.
   * @param url The complete URL of the resource to DELETE.
   * @return A Delete request object to use to create and send a delete call.
   */
  public DeleteRequest buildDelete(URL url);

  /**
   * A helper method used to create DELETE requests given an existing URI.  This method will bind the base path
   * of the resource at the supplied base URI and then append the supplied relative URI to this.  This means that
   * passing "/something/data" as the base and "otherResource" as the relative path the resulting URI will be pointing
   * to "/something/data/otherResource".  Note that the relative string has no leading path delimiter (i.e., "/").  If
   * this is present, it will create a path of "/otherResource" relative to the host, not the base URI as in the example
   * above.
   * @param baseUri The base URI to pull the last path component to bind the relative path to.
   * @param relativePath The relative path to append to the base.  Usually this is the resource identifier used to
   * delete an object.
   * @param entityName The name of the entity to delete minus the path specifier.
   * @return A DELETE request object to build a working HTTP DELETE from.
   */
  public DeleteRequest buildRelativeDelete(MagnetUri baseUri, String relativePath, String entityName);

  /**
   * Translates a URL to a Magnet URI object.
   * @param urlText The URL to translate to a Magnet Uri.
   * @return A Magnet URI object build from the URL supplied.
   */
  public MagnetUri translateUrl(String urlText);

  /**
   * Gets the relative path for a Magnet URI.
   * @param magnetUri The URI to get the path for.
   * @return The relative path as a string.
   */
  public String getPathForMagnetUri(MagnetUri magnetUri);

  /**
   * Closes the connection.
   */
  @Override
  public void close();

  /**
   * Connects to the data source.
   * @return True if the connection was successful.
   */
  public boolean connect();

  /**
   * Connects to the data source with the specified timeout.
   * @param timeout The time to wait.
   * @param timeoutUnit The unit of measure for the timeout.
   * @return True if the connection was successful.
   */
  public boolean connect(long timeout, TimeUnit timeoutUnit);

  /**
   * Attempts to connect to the server.
   */
  public void tryConnect();

  /**
   * Returns the session id as seen by the connection logic.  This string is just the value of the session id on the
   * server, not the URL or other meta data about the URL needed to target it.
   * @param url The URL to consider.
   * @return The session id, if any for a given URL.
   */
  public String getSessionIdForUrl(URL url);

  /**
   * Returns true if the server connected is a Magnet server, false otherwise.
   * @return True if the server is a Magnet server.
   */
  public boolean isMagnetServer();
}
