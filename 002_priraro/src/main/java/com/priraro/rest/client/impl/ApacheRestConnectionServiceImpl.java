/*
 * Builds HTTP requests against one configured REST server with the Apache HttpClient, sends them,
 * and turns the responses back into objects. tryConnect checks that the config is active and names
 * a supported protocol, then calls connect. connect builds the client and target host, records the
 * context root and the base URLs, and hands over to initializeConnection. close clears that state
 * again. The build methods assemble paths under "/" + root, add query parameters taken from a
 * ResourceQuery, and wrap HttpGet, HttpPost, HttpPut or HttpDelete in inner request classes that
 * share this service's host, client and header rules. Executing a request copies
 * conversation-context values into headers, may pass through an interceptor, and returns a
 * RestResponse whose unwrap picks a reader by media type.
 */
package com.priraro.rest.client.impl;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeExpression;
import com.priraro.attributes.api.AttributeOrdering;
import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.ComparisonOperator;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.TimeCheck;
import com.priraro.common.Utils;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Releaseable;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.connection.ConnectionServiceConfigBean;
import com.priraro.connection.ConnectionServiceListener;
import com.priraro.connection.restlike.AbstractHeader;
import com.priraro.connection.restlike.DeleteRequest;
import com.priraro.connection.restlike.FormEntity;
import com.priraro.connection.restlike.GetRequest;
import com.priraro.connection.restlike.PostRequest;
import com.priraro.connection.restlike.PutRequest;
import com.priraro.connection.restlike.Request;
import com.priraro.connection.restlike.RequestExecute;
import com.priraro.connection.restlike.Response;
import com.priraro.connection.restlike.SpecialEntity;
import com.priraro.connection.restlike.StringEntity;
import com.priraro.context.api.Context;
import com.priraro.context.api.ContextService;
import com.priraro.converters.api.StringConverter;
import com.priraro.converters.api.StringConverterManager;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.Optional;
import com.priraro.model.api.ProjectedRelation;
import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceNode;
import com.priraro.model.api.ResourceQuery;
import com.priraro.model.spi.marshallers.Marshaller;
import com.priraro.rest.client.api.MagnetRestExceptionHandler;
import com.priraro.rest.core.marshalling.EntityMessageBodyReader;
import com.priraro.rest.core.marshalling.EntityMessageBodyWriter;
import com.priraro.rest.version.checker.api.VersionCheckException;
import com.priraro.user.api.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Connection service published under the "apache-rest" alias and configured by a
 * ConnectionServiceConfigBean. The per-connection fields host, root, connectedHostUriString and
 * connectedHostHeader are only written by buildClient and connect. The request builders and
 * executors read them, so they expect connect to have run first. close nulls host and the URI
 * strings but leaves root and the header as they are.
 */
@ConfiguredBy(ConnectionServiceConfigBean.class)
@NamedAlias("apache-rest")
public class ApacheRestConnectionServiceImpl
        extends AbstractRestLikeConnectionService {

    public static final String NAME = "apache-rest";

    /**
     * Content-type prefix of multipart bodies. unwrap reads such bodies part by part and looks up
     * the marshaller for JSON instead, and MultipartHttpEntity sends it as its own content type.
     */
    private static final String MULTIPART_RELATED = "multipart/related";
    /**
     * Media type used for every marshaller lookup when sending entities, and used in place of
     * multipart/related when reading.
     */
    private static final String APPLICATION_JSON = "application/json";

    @Inject
    protected ContextService contextService;

    /**
     * Supplies the protocols this service handles natively. isForUs checks the configured protocol
     * against them first, and getAvailableProtocols lists them first.
     */
    @Inject
    private Reference<ApacheRestConnectionServiceProviderImpl> ourProtocols;

    /**
     * Optional extension that can add more protocols. Both the reference and the object it yields
     * are null-checked before use, so the service works when no extension is bound.
     */
    @Inject
    @Optional
    private Reference<ApacheRestConnectionServiceExt> ourProtocolExts;

    /**
     * Holder of the Apache HttpClient. buildClient configures it, every doExecute sends through
     * it, and both a failed connect and close shut it down.
     */
    @Inject
    private Reference<RestHttpClientProvider> client;

    /**
     * Used by unwrap to turn text/plain or JSON bodies into simple types through a StringConverter
     * before any marshaller is tried.
     */
    @Inject
    private Reference<StringConverterManager> converters;

    /**
     * Each handler here is told about the VersionCheckException raised on a 418 response, before
     * that exception is thrown to the caller.
     */
    @Inject
    private List<Reference<MagnetRestExceptionHandler>> restExceptionHandlerRefs;

    /**
     * Default target of requests that carry no override host. PUT and DELETE requests always use
     * it.
     */
    private HttpHost host;
    /**
     * Context path without its leading slash, for example "rest". getRootBuilder prefixes it with
     * "/" to start every relative path.
     */
    private String root;

    private String connectedHostUriString;
    /**
     * Header carrying connectedBaseUriString. It is built once per connect and added to every
     * executed request.
     */
    private Header connectedHostHeader;

    /**
     * Maps conversation-context keys to the header names they are sent under. Keys missing from
     * this map are sent as headers under their own key string.
     */
    private Map<String, String> contextHeaderMappings = new HashMap<String, String>();

    /**
     * Fills contextHeaderMappings with the device, notification and geolocation keys. The
     * asynchronous-subscription variants are mapped to their own header names, so conversations
     * that set them reach the server under distinct headers.
     */
    @Inject
    public ApacheRestConnectionServiceImpl( ConnectionServiceConfigBean cfg ) {
        super(cfg);

        // maps conversation context keys to the request headers sent to the server
        //
        // device id for the mobile client.
        //
        this.contextHeaderMappings.put("DEVICE_ID_COM_MAGNET", "X-Magnet-Device-Id");
        this.contextHeaderMappings.put("ASYNC_SUB_DEVICE_ID_COM_MAGNET", "X-Magnet-Async-Sub-Device-App-Notify-Id");

        this.contextHeaderMappings.put("DEVICE_APP_NOTIFY_ID_COM_MAGNET", "X-Magnet-Device-App-Notify-Id");
        this.contextHeaderMappings.put("ASYNC_SUB_DEVICE_APP_NOTIFY_ID_COM_MAGNET", "X-Magnet-Async-Sub-Device-App-Notify-Id");

        // geolocation header
        //
        final String MconfigGeolocationToken = "Geolocation";
        if (!"Geolocation".equals(MconfigGeolocationToken)) {
            this.contextHeaderMappings.put(MconfigGeolocationToken, MconfigGeolocationToken);
        }
        this.contextHeaderMappings.put("ASYNC_SUB_Geolocation", "X-Magnet-Async-Sub-Geolocation");
    }

    @Override
    public List<String> getNameAliases() {
        return Collections.singletonList(NAME);
    }

    /**
     * Configures the client from cfg, then creates the target host. A secure client gets the
     * configured protocol as its scheme. Otherwise the two-argument HttpHost constructor applies
     * its default scheme. The assertions require that neither connected nor preConnected is set
     * yet. connect calls this only when the client reports it is not ready.
     */
    public void buildClient() {
        assert !connected;
        assert !preConnected;

        client.get().configure(cfg);

        String hostName = cfg.getHostname();
        Integer port = cfg.getPort();
        String protocol = cfg.getProtocol();
        if (client.get().isSecure()) {
            host = new HttpHost(hostName, port, protocol);
        }
        else {
            host = new HttpHost(hostName, port);
        }
    }

    /**
     * Entry point used to connect from configuration. An inactive config or unsupported protocol
     * only logs and returns. The context is normalised before use, so "/rest" becomes "rest". A
     * null port is passed on as a null string, which Utils.toUrl receives as is.
     */
    @Override
    public void tryConnect() {

        if (!isForUs()) {
            AbstractRestLikeConnectionService.LAZY.LOG.notActive();
            return;
        }

        Integer port = cfg.getPort();
        String portStr = (null == port) ? null : port.toString();
        String context = cfg.getContext();

        if (context.startsWith("/")) {
            context = context.substring(1);
        }
        context = context.trim();
        // A context that is empty after trimming, such as "/" or "  ", is rejected here, before
        // the try block. The IllegalArgumentException therefore reaches the caller instead of
        // being logged.
        if (context.isEmpty()) {
            throw new IllegalArgumentException("context is required");
        }

        // Any failure in connect is logged and followed by close. tryConnect then returns
        // normally, leaving the service disconnected.
        try {
            connect(cfg.getProtocol(), cfg.getHostname(), portStr, context);
        } catch (Exception e) {
            AbstractRestLikeConnectionService.LAZY.LOG.unableToConnect(cfg.getProtocol(), cfg.getHostname(), portStr,
                    context, e);
            e.printStackTrace();
            close();
        }
    }

    /**
     * Can offer up protocols that are ours & offered in our config.  We have to have the
     * config to know.
     */
    protected boolean isForUs() {

        // An inactive config is never handled, whatever protocol it names.
        if (!cfg.isActive()) {
            return false;
        }

        // The native protocol list is consulted first. The optional extension is asked only when
        // the protocol is not found there.
        String protocol = cfg.getProtocol();
        if (ourProtocols.get().getSupportedProtocols()
                .contains(protocol)) {
            return true;
        }

        return null != ourProtocolExts
                && null != ourProtocolExts.get()
                && ourProtocolExts.get().getSupportedProtocols().contains(
                        protocol);
    }

    /**
     * Probes "/_magnet_server_info" directly under the host root; buildRootGet leaves out the
     * context root. Only an HTTP 200 answer gives true, and any exception during execution gives
     * false. The finally block releases the request on every path, which aborts the underlying
     * HttpGet.
     */
    @Override
    public boolean isMagnetServer() {
        GetRequest statusGet = buildRootGet("_magnet_server_info");
        try {
            return HTTP_STATUS_OK == statusGet.execute().getStatusCode();
        } catch (Exception e) {
            return false;
        } finally {
            statusGet.release();
        }
    }

    @Override
    public String getSelectedProtocol() {
        return cfg.getProtocol();
    }

    /**
     * Native protocols come first, then extension protocols. Duplicates are kept, and the list is
     * returned read-only.
     */
    public List<String> getAvailableProtocols() {
        ArrayList<String> result = new ArrayList<String>();
        result.addAll(this.ourProtocols.get().getSupportedProtocols());

        if (null != this.ourProtocolExts
                && null != this.ourProtocolExts.get()) {
            result.addAll(this.ourProtocolExts.get().getSupportedProtocols());
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * The path goes under the context root. appendElement adds a slash only when one is missing,
     * so with root "rest" both "items" and "/items" give "/rest/items". The null override host
     * makes doExecute send to the connection host.
     */
    @Override
    public RestPostRequest buildPost(String collectionUri) {
        HttpPost result = new HttpPost(appendElement(getRootBuilder(),
                collectionUri).toString());

        return new RestPostRequest(result, null);
    }

    /**
     * Sends to the URL's own host rather than the connection host. A URL without an explicit port
     * (getPort is -1) uses the scheme's default port, for example 443 for an https URL. The local
     * host variable shadows the field. A URL that cannot become a URI is reported as
     * IllegalArgumentException.
     */
    @Override
    public RestPostRequest buildPost(URL url) {
        try {
            HttpPost result = new HttpPost(url.toURI());
            HttpHost host = new HttpHost(url.getHost(),
                    (url.getPort() != -1) ? url.getPort() : url
                            .getDefaultPort());
            return new RestPostRequest(result, host);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public RestPutRequest buildPut(MagnetUri entityUri) {
        HttpPut put = new HttpPut(getPath(entityUri));
        return new RestPutRequest(put);
    }

    /**
     * Same root-relative path building as buildPost(String). PUT requests have no override host.
     */
    @Override
    public RestPutRequest buildPut(String relativePath) {
        HttpPut put = new HttpPut(appendElement(getRootBuilder(), relativePath)
                .toString());
        return new RestPutRequest(put);
    }

    /**
     * Root, entity path and relationship are joined. For root "rest", an entity path "/users/7"
     * and relationship "friends", the result is "/rest/users/7/friends".
     */
    @Override
    public RestPostRequest buildRelativePost(MagnetUri relativeTo,
            String relationship) {
        StringBuilder uriBuilder = getRelativeUriString(relativeTo, relationship);
        return new RestPostRequest(new HttpPost(uriBuilder.toString()), null);
    }

    /**
     * A null query yields the bare entity path. Otherwise addMatchParams appends "?" and the query
     * parameters.
     */
    @Override
    public RestGetRequest buildGet(MagnetUri entityUri, ResourceQuery query) {
        HttpGet get;
        if (query == null) {
            get = new HttpGet(getPath(entityUri));
        }
        else {
            StringBuilder uriBuilder = new StringBuilder(getPath(entityUri));
            addMatchParams(uriBuilder, query);
            get = new HttpGet(uriBuilder.toString());
        }
        return new RestGetRequest(get, null);
    }

    /**
     * A path that already starts with connectedBaseUriString, meaning a full URL under this
     * connection, is used unchanged. Any other path is appended under the root. The check reads
     * connectedBaseUriString, so this expects connect to have set it.
     */
    @Override
    public RestGetRequest buildGet(String path) {
        StringBuilder uriBuilder;
        if (path.startsWith(connectedBaseUriString)) {
            uriBuilder = new StringBuilder(path);
        }
        else {
            uriBuilder = appendElement(getRootBuilder(), path);
        }
        HttpGet get = new HttpGet(uriBuilder.toString());
        return new RestGetRequest(get, null);
    }

    private String getPath(MagnetUri entityUri) {
        final String pathPart;
        if (entityUri == User.MAGNET_URI_ME) {
            pathPart = "/users/@me";
        }
        else {
            pathPart = entityUri.getUri().getPath();
        }
        return getRootBuilder().append(pathPart).toString();
    }

    /**
     * Builds the relative path as buildRelativePost does, then appends the match parameters. A
     * null match leaves the path without a query string.
     */
    @Override
    public RestGetRequest buildRelativeGet(MagnetUri relativeTo,
            String relationship, ResourceQuery match) {
        StringBuilder uriBuilder = getRelativeUriString(relativeTo, relationship);
        HttpGet result = new HttpGet(addMatchParams(uriBuilder, match)
                .toString());
        return new RestGetRequest(result, null);
    }

    @Override
    public RestPutRequest buildRelativePut(MagnetUri targetUri,
            String relativeName) {
        StringBuilder uriBuilder = getRelativeUriString(targetUri, relativeName);
        HttpPut put = new HttpPut(uriBuilder.toString());
        return new RestPutRequest(put);
    }

    /**
     * The assertion states that a connection is expected. The explicit null check means that, with
     * assertions off, a path is treated as root-relative instead of failing. The prefix rule
     * matches buildGet(String), and the query parameters are added afterwards.
     */
    @Override
    public RestGetRequest buildGet(String path, ResourceQuery query) {
        assert null != connectedBaseUriString;

        StringBuilder uriBuilder;
        if (connectedBaseUriString != null &&
                path.startsWith(connectedBaseUriString)) {
            uriBuilder = new StringBuilder(path);
        }
        else {
            uriBuilder = appendElement(getRootBuilder(), path);
        }

        HttpGet get = new HttpGet(addMatchParams(uriBuilder, query)
                .toString());
        return new RestGetRequest(get, null);
    }

    /**
     * Keeps the whole URI and targets the URL's own host and port, with the same default-port rule
     * as buildPost(URL), so requests can reach a server other than the connected one.
     */
    @Override
    public RestGetRequest buildGet(URL absoluteUrl) {
        try {
            HttpGet get = new HttpGet(absoluteUrl.toURI());
            HttpHost host = new HttpHost(absoluteUrl.getHost(),
                    (absoluteUrl.getPort() != -1) ? absoluteUrl.getPort()
                            : absoluteUrl.getDefaultPort());
            return new RestGetRequest(get, host);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * URLs outside the connected host are refused with UnsupportedOperationException. The full URL
     * string is then passed on as a path to buildGet(String, ResourceQuery).
     */
    @Override
    public RestGetRequest buildGet(URL absoluteUrl, ResourceQuery query) {
        String fullUrl = absoluteUrl.toString();
        if (!fullUrl.startsWith(connectedHostUriString)) {
            throw new UnsupportedOperationException(
                    "Absolute URLs required for this connection: " + fullUrl
                    + " & " + connectedHostUriString);
        }
        return buildGet(absoluteUrl.toString(), query);
    }

    /**
     * Path directly under the host root with no context root, so "x" becomes "/x".
     */
    @Override
    public GetRequest buildRootGet(String path) {
        HttpGet get = new HttpGet("/" + path);
        return new RestGetRequest(get, null);
    }

    /**
     * Same root-relative path building as buildPost(String).
     */
    @Override
    public RestDeleteRequest buildDelete(String path) {
        HttpDelete delete = new HttpDelete(appendElement(getRootBuilder(),
                path).toString());
        return new RestDeleteRequest(delete);
    }

    @Override
    public RestDeleteRequest buildDelete(MagnetUri entityUri) {
        HttpDelete delete = new HttpDelete(getPath(entityUri));
        return new RestDeleteRequest(delete);
    }

    /**
     * Relationship and id are appended in turn. For root "rest", path "/users/7", relationship
     * "friends" and id "42", the result is "/rest/users/7/friends/42".
     */
    @Override
    public DeleteRequest buildRelativeDelete(MagnetUri relativeTo,
            String relationship, String id) {
        StringBuilder uriBuilder = getRelativeUriString(relativeTo, relationship);
        String deletionUriString = appendElement(uriBuilder, id).toString();
        HttpDelete httpDelete = new HttpDelete(deletionUriString);
        return new RestDeleteRequest(httpDelete);
    }

    @Override
    public RestDeleteRequest buildDelete(URL absoluteUrl) {
        String fullUrl = absoluteUrl.toString();
        if (!fullUrl.startsWith(connectedHostUriString)) {
            throw new UnsupportedOperationException(
                    "Absolute URLs required for this connection: " + fullUrl
                            + " & " + connectedHostUriString);
        }
        // The path after the host already holds the REST root.
        return new RestDeleteRequest(new HttpDelete(fullUrl.substring(connectedHostUriString.length())));
    }

    /**
     * True only when both username and credential are non-null and non-empty.
     */
    protected boolean hasCredentials() {
        String cred = cfg.getCredential();
        String username = cfg.getUsername();
        return (null != cred && !cred.isEmpty())
                && (null != username && !username.isEmpty());
    }

    /**
     * Uses the same current-user rule as getPath. The builder is returned so that callers can
     * append more elements or query parameters.
     */
    private StringBuilder getRelativeUriString(MagnetUri relativeTo, String relationship) {
        final String pathPart;
        if (relativeTo == User.MAGNET_URI_ME) {
            pathPart = "/users/@me";
        }
        else {
            pathPart = relativeTo.getUri().getPath();
        }
        StringBuilder uriBuilder = getRootBuilder().append(pathPart);
        appendElement(uriBuilder, relationship);
        return uriBuilder;
    }

    /**
     * A fresh builder on each call, so appends made for one request never leak into another.
     */
    private StringBuilder getRootBuilder() {
        return new StringBuilder("/" + root);
    }

    /**
     * Adds a separating slash only when pathElement lacks one, and mutates and returns the given
     * builder. pathElement must be non-empty, since charAt(0) throws
     * StringIndexOutOfBoundsException on "".
     */
    private StringBuilder appendElement(StringBuilder in, String pathElement) {
        if (pathElement.charAt(0) != '/') {
            in.append('/');
        }

        return in.append(pathElement);
    }

    /**
     * CONNECTING is announced before any work. Flags are reset and root and the base URLs are set
     * before preConnected is raised and initializeConnection runs. A false result only announces
     * DISCONNECTED and keeps the new fields. An exception resets the flags, closes the client and
     * announces DISCONNECTED. RuntimeExceptions are rethrown as they are, and checked ones are
     * wrapped in PlatformRuntimeException.
     */
    public void connect(final String protocol, final String host, final String port, final String context)
            throws MalformedURLException, URISyntaxException {

        notify(ConnectionServiceListener.Event.CONNECTING);
        if (!client.get().isReady()) {
            buildClient();
        }

        authenticated = false;
        connected = false;
        preConnected = false;
        root = context;

        // Reads the host field built from cfg by buildClient, not the host parameter, which
        // shadows it inside this method.
        connectedHostUriString = this.host.toURI();

        connectedBaseUriString = Utils.toUrl(protocol, host, port, context, null);

        // The header value is fixed at connect time and sent with every request executed
        // afterwards.
        connectedHostHeader = new BasicHeader("X-Magnet-Base", connectedBaseUriString);

        try {
            preConnected = true;
            connected = initializeConnection();
            if (connected) {
                notify(ConnectionServiceListener.Event.CONNECTED);
            }
            else {
                notify(ConnectionServiceListener.Event.DISCONNECTED);
            }
        }
        catch (Exception e) {
            authenticated = false;
            connected = false;
            preConnected = false;
            // immediately release any connections we may be operating from a previous connection
            client.get().close();
            notify(ConnectionServiceListener.Event.DISCONNECTED);

            throw RuntimeException.class.isInstance(e) ? (RuntimeException) e :
                    new PlatformRuntimeException(e);
        }
    }

    /**
     * Acts only while preConnected or connected is set, so repeated calls announce DISCONNECTED
     * once. Registered controllers are released after the client is closed. The null check on
     * client guards only the reference field itself.
     */
    @Override
    public void close() {
        if (preConnected|| connected) {
            authenticated = false;
            preConnected = false;
            connected = false;
            if (null != client) {
                client.get().close();
            }
            for (Releaseable releasable : registeredControllers) {
                releasable.release();
            }
            connectedHostUriString = null;
            connectedBaseUriString = null;
            host = null;
            notify(ConnectionServiceListener.Event.DISCONNECTED);
        }
    }

    @Override
    public MagnetUri translateUrl(String entityUrl) {
        if (null == entityUrl) {
            return null;
        }

        try {
            // relative to the REST root, as getPath(MagnetUri) prepends the root again
            return null != connectedBaseUriString && entityUrl.startsWith(connectedBaseUriString + '/')
                    ? MagnetUri.create(entityUrl.substring(connectedBaseUriString.length()))
                    : MagnetUri.create(new URL(entityUrl));
        } catch (MalformedURLException e) {
            throw new PlatformRuntimeException(e);
        }
    }

    /**
     * creates the match parameters, and lists to be added to a uri.
     *
     * @param uriBuilder
     *            the base builder being used to create the Call
     * @param query
     *            the resource query to be appended to the call
     * @return the appended URI
     */
    private StringBuilder addMatchParams(StringBuilder uriBuilder, ResourceQuery query) {
        if (query == null) { // the query may be null - just check that first
            return uriBuilder;
        }
        // The '?' is added once here. appendParam looks for it as the last character to decide
        // whether an '&' must come first. A query that contributes nothing leaves the URI ending
        // in '?'.
        uriBuilder.append('?');

        // Each part of the filter is sent as its own parameter, without URL encoding.
        MagnetUri filter = query.getFilter();
        if (filter != null) {
            appendParam(uriBuilder, "_magnet_collection", filter.getCollectionName());
            appendParam(uriBuilder, "_magnet_type", filter.getEntityType());
            appendParam(uriBuilder, "_magnet_connector", filter.getDomain());
            appendParam(uriBuilder, "_magnet_id", filter.getId());
        }

        // Selected attribute names are joined with commas into one parameter, for example
        // "_magnet_select=name,age".
        if (!query.getAttributes().isEmpty()) {
            appendParam(uriBuilder, "_magnet_select",
                    Utils.join(query.getAttributes(), ","));
        }

        // Only relation names are sent, comma-joined. Any other data held by a ProjectedRelation
        // is not carried into the URI.
        if (!query.getRelations().isEmpty()) {
            ArrayList<String> relationNames = new ArrayList<>();
            for (ProjectedRelation pr : query.getRelations()) {
                relationNames.add(pr.getName());
            }
            appendParam(uriBuilder, "_magnet_relation",
                    Utils.join(relationNames, ","));
        }

        // Each expression becomes key=value. A LIKE value without '%' is wrapped, so "bob" becomes
        // "%bob%" and is then encoded to "%25bob%25". Only these values are URL-encoded; keys and
        // all other parameters are appended raw.
        for (AttributeExpression expression : query.getExpressions()) {
            String value = expression.getValue().toString();
            if (expression.getOperator() == ComparisonOperator.LIKE
                    && !value.contains("%")) {
                value = "%" + value + "%";
            }
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new PlatformRuntimeException(e);
            }

            appendParam(uriBuilder, expression.getKey(), value);
        }

        // Only DESCENDING is told apart; any other operator yields an ascending parameter. Several
        // orderings produce repeated parameters in the query's order.
        for (AttributeOrdering ordering : query.getOrderings()) {
            switch (ordering.getOperator()) {
            case DESCENDING:
                appendParam(uriBuilder, "_magnet_descending",
                        ordering.getKey());
                break;
            default:
                appendParam(uriBuilder, "_magnet_ascending", ordering.getKey());
            }
        }

        // A maximum of -1 means no limit, so no parameter is sent.
        if (query.getMaxResults() != -1) {
            appendParam(uriBuilder, "_magnet_max_results",
                        Integer.toString(query.getMaxResults()));
        }

        // A start position of 0 sends no parameter.
        if (query.getStartPos() != 0) {
            appendParam(uriBuilder, "_magnet_start_pos", Integer
                    .toString(query.getStartPos()));
        }

        // A page size of 10 sends no parameter; any other size, for example 25, adds
        // "_magnet_page_size=25".
        if (query.getPageSize() != 10) {
            appendParam(uriBuilder, "_magnet_page_size", Integer
                    .toString(query.getPageSize()));
        }

        return uriBuilder;
    }

    /**
     * The builder must be non-empty, since its last character is read. Starting from "/rest/x?",
     * adding a=1 then b=2 gives "/rest/x?a=1&b=2". Name and value are appended exactly as given.
     */
    private StringBuilder appendParam(StringBuilder builder, String name, String value) {
        if (builder.charAt(builder.length() - 1) != '?') {
            builder.append('&');
        }
        builder.append(name);
        builder.append('=');
        builder.append(value);
        return builder;
    }

    /**
     * Same current-user rule as getPath but without the root prefix, so the result is relative to
     * the REST root.
     */
    @Override
    public String getPathForMagnetUri(MagnetUri targetUri) {
        if (targetUri == User.MAGNET_URI_ME) {
            return "/users/@me";
        }
        return targetUri.getUri().getPath();
    }

    /**
     * Readers are tried in this order: Java serialization, then a StringConverter for text/plain
     * or JSON, then a marshaller for the type (multipart read as JSON parts), then the List
     * marshaller for collection types. A text/plain body holding the null marker yields null.
     * Elapsed time is recorded in every case, including exceptions.
     */
    public <T> T unwrap(String mediaType, InputStream stream, Class<? extends T> clazz) throws IOException {

        final long st = System.currentTimeMillis();
        try {

            assert null != mediaType;
            assert null != stream;
            assert null != clazz;

            Marshaller<Class<? extends T>> marshaller;
            // The media type is matched as a substring, so any content type containing
            // "x-java-serialized-object" takes this path and the stream is closed afterwards.
            if (mediaType.indexOf("x-java-serialized-object") > -1) {
                try {
                    // Only the expected type, its supertypes, enums and the value types of
                    // java.lang, java.util and java.math are read; any other class is refused.
                    return (T) new ObjectInputStream(stream) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            Class<?> type = super.resolveClass(desc);
                            Class<?> element = type;
                            while (element.isArray()) {
                                element = element.getComponentType();
                            }
                            String name = element.getName();
                            // Math.max turns the -1 from lastIndexOf into 0, so a class without a
                            // package yields "" instead of throwing.
                            String pkg = name.substring(0, Math.max(0, name.lastIndexOf('.')));
                            if (element.isPrimitive() || element.isEnum() || element.isAssignableFrom(clazz)
                                    || clazz.isAssignableFrom(element) || "java.lang".equals(pkg)
                                    || "java.util".equals(pkg) || "java.math".equals(pkg)) {
                                return type;
                            }
                            throw new InvalidClassException(name, "not expected in a " + clazz.getName());
                        }
                    }.readObject();
                } catch (Exception e) {
                    throw new IOException(e);
                }
                finally {
                    stream.close();
                }
            }

            // The converter lookup happens before the media-type test, but the converter is used
            // only for text/plain or JSON bodies.
            final StringConverter<? extends T> sc =
                    converters.get().getStringConverter(clazz);

            if (null != sc
                    && ( (mediaType.indexOf("text/plain") > -1)
                            || (mediaType.indexOf("json") > -1))) {
                String resStr = readInputStream(stream);
                if ("__null_reference__".equals(resStr)) {
                    // marker for a null result
                    return null;
                }
                return sc.valueOf(resStr);
            }

            // Multipart bodies are looked up with the JSON media type, since
            // EntityMessageBodyReader hands each part to that marshaller.
            String marshallMediaType = mediaType;
            if (mediaType.startsWith(MULTIPART_RELATED)) {
                marshallMediaType = APPLICATION_JSON;
            }

            marshaller = (Marshaller) marshallers.getMarshaller(clazz, marshallMediaType);
            // Collection types without their own marshaller fall back to the List marshaller, so a
            // request for a Set can still be read from a JSON array.
            if (null == marshaller && Collection.class.isAssignableFrom(clazz)) {
                marshaller = (Marshaller) marshallers.getMarshaller((Class) List.class, marshallMediaType);
            }

            // Without a marshaller, a text/plain body is still read so the null marker can give
            // null. Any other body ends in PlatformRuntimeException naming the class and media
            // type.
            if (null == marshaller) {
                if (mediaType.indexOf("text/plain") > -1) {
                    String resStr = readInputStream(stream);
                    if ("__null_reference__".equals(resStr)) {
                        // marker for a null result
                        return null;
                    }
                }
                throw new PlatformRuntimeException("no marshaller found for: " + clazz + " and media type: " +
                        mediaType);
            }

            try {
                final T result;
                // The original media type, including any boundary parameters, is passed to the
                // reader, while the marshaller was chosen by JSON. Base64 support is handed in for
                // binary parts.
                if (mediaType.startsWith(MULTIPART_RELATED)) {

                    final EntityMessageBodyReader messageBodyReader = new EntityMessageBodyReader(marshaller, base64);
                    result = (T) messageBodyReader.readFrom(clazz, mediaType, stream);
                }
                else {
                    result = (T) marshaller.read(clazz, stream, mediaType);
                }
                // Resources read here get dependencies injected before being returned.
                if (Resource.class.isAssignableFrom(result.getClass())) {
                    injector.inject(result);
                }
                return result;
            }
            finally {
                stream.close();
            }
        } finally {
            TimeCheck.recordElapsed(getClass().getSimpleName()+"#unwrap", System.currentTimeMillis() - st);
        }
    }

    /**
     * Reads in 1 KB chunks until end of stream and closes the stream even when a read fails. The
     * bytes are decoded with the platform default charset, since no charset is given to the String
     * constructor.
     */
    private String readInputStream(InputStream inputStream) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int length = 0;
        try {
            while ((length = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
        } finally {
            inputStream.close();
        }
        return new String(baos.toByteArray());
    }

    /**
     * Returns the value of the first cookie named exactly "jsessionid" (the match is
     * case-sensitive), whatever its domain or path. Null comes back when there is no client or no
     * such cookie.
     */
    public String getLastSessionId() {
        DefaultHttpClient httpClient = client.get().getClient();

        if (httpClient != null) {
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            for (Cookie cookie: cookies) {
                if (cookie.getName().equals("jsessionid")) {
                    return cookie.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Any status other than HTTP_STATUS_OK is passed with its reason phrase to wasBadResponse. A
     * 200 passes silently.
     */
    protected void process(HttpResponse result) {
        int sc = result.getStatusLine().getStatusCode();
        String status = result.getStatusLine().getReasonPhrase();

        // all we support right now is a 200 response
        if (HTTP_STATUS_OK != sc) {
            wasBadResponse("RestLikeRequest", sc, status, null);
        }
    }

    /**
     * Chooses the "jsessionid" cookie whose domain equals the URL host, ignoring case, and whose
     * path is the longest prefix of the URL path. With cookie paths "/" and "/rest" and URL path
     * "/rest/users", the "/rest" cookie wins. On equal lengths the first cookie is kept, and an
     * empty cookie path never matches.
     */
    @Override
    public String getSessionIdForUrl(URL url) {
        DefaultHttpClient httpClient = client.get().getClient();
        if (httpClient == null) {
            return null;
        }
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        int pathLength = 0;
        String sessionId = null;
        for (Cookie cookie: cookies) {
            if (cookie.getName().equals("jsessionid")) {
                String domain = cookie.getDomain();
                String path = cookie.getPath();
                if (domain.equalsIgnoreCase(url.getHost())
                        && path.length() > pathLength && url.getPath().startsWith(
                                path)) {
                    sessionId = cookie.getValue();
                    pathLength = path.length();
                }
            }
        }

        return sessionId;
    }

    /**
     * Shared base of the four request kinds. Subclasses supply the Apache message, its URI and the
     * send step through doExecute. The header, parameter, entity and execute logic here all works
     * on the message returned by getMsg.
     */
    public abstract class RestRequest implements Request {

        @Override
        public String toString() {
            return getUri().toString();
        }

        /**
         * The marshaller is looked up for the entity's runtime class and JSON. A multipart entity
         * is built when the request already has a multipart/related Content-Type, or when a
         * ResourceNode's schema has data attributes. Otherwise the entity is marshalled as plain
         * JSON. To force multipart, a caller must set the Content-Type header before calling
         * setEntity.
         */
        protected <T> HttpEntity wrapResource(final T entity) {
            final Marshaller<T> marshaller;
            marshaller = (Marshaller<T>) marshallers.getMarshaller(entity.getClass(), APPLICATION_JSON);

            if (ResourceNode.class.isInstance(entity)) {
                final ResourceNode resourceNode = ResourceNode.class.cast(entity);
                final AttributeSchema attributeSchema =
                        resourceNode.getAttributeContainer().getAttributeSchema();

                if (isMultiPart() || attributeSchema.hasDataAttributes()) {
                    return new MultipartHttpEntity<T>(entity, marshaller, APPLICATION_JSON);
                }
            }

            if (isMultiPart()) {
                return new MultipartHttpEntity<T>(entity, marshaller, APPLICATION_JSON);
            }

            return new RestHttpEntity<T>(entity, marshaller, APPLICATION_JSON);
        }

        /**
         * Only the first Content-Type header is checked, and it is matched as a substring.
         */
        private boolean isMultiPart() {
            final Header contentType = getMsg().getFirstHeader("Content-Type");

            return  contentType != null && contentType.getValue().contains("multipart/related");
        }

        @Override
        public abstract URI getUri();
        public abstract AbstractHttpMessage getMsg();
        protected abstract HttpResponse doExecute() throws Exception;

        /**
         * All four request kinds hold an HttpRequestBase, so release aborts the message and frees
         * any connection it holds.
         */
        @Override
        public void release() {
            AbstractHttpMessage msg = getMsg();
            if (HttpRequestBase.class.isInstance(msg)) {
                HttpRequestBase.class.cast(msg).abort();
            }
        }

        /**
         * Runs the callable cr within a newly built context through callInContext, and records
         * elapsed time even on failure. cr adds the headers, sends either directly or through the
         * interceptor rei, and converts a 418 status into a VersionCheckException.
         */
        @Override
        public Response execute() throws Exception {

            final long st = System.currentTimeMillis();

            try {

                // Records whether exec ran, so that cr can tell an interceptor that handled the
                // request itself from one that returned null without sending.
                final AtomicBoolean called = new AtomicBoolean();

                final RequestExecute exec = new RequestExecute() {

                    @Override
                    public Response execute() throws Exception {
                        called.set(true);

                        // The connection check and the outbound counter both come before the
                        // request is sent, so failed sends are counted too.
                        assertIsConnection();
                        outboundRequests.incrementAndGet();

                        HttpResponse result = doExecute();
                        // process sees every raw response before it is wrapped, so a non-200
                        // status reaches wasBadResponse first.
                        process(result);

                        return new RestResponse(result);
                    }

                    @Override
                    public void release() {
                    }

                };

                final Request req = this;

                Callable<Response> cr = new Callable<Response>() {

                    @Override
                    public Response call() throws Exception {

                        Context ctx = contextService.getCurrentContext();

                        // Set up the headers from the conversation map that are known to the Magnet server
                        Map<String, Object> headerRequestAttributes = ctx.getMap(Context.Type.CONVERSATION);
                        // Every conversation entry becomes a header, with key and value turned
                        // into strings. A mapped key uses its mapped header name, and any other
                        // key is used as the header name itself.
                        if (null != headerRequestAttributes && !headerRequestAttributes.isEmpty()) {
                            for (Map.Entry<String, Object> entry : headerRequestAttributes.entrySet()) {
                                String keyString = entry.getKey().toString();
                                String val = entry.getValue().toString();

                                String mappedString = contextHeaderMappings.get(keyString);
                                if (mappedString != null) {
                                    addHeader(mappedString, val);
                                }
                                else {
                                    addHeader(keyString, val);
                                }
                            }
                        }

                        // always add the header with the connected address
                        addHeader(connectedHostHeader.getName(),
                                connectedHostHeader.getValue());

                        // The User-Agent header is added, not replaced, on each execute.
                        addHeader("User-Agent", getUserAgentHeader());

                        Response resp;
                        // Without an interceptor the request is sent directly. Otherwise the
                        // interceptor receives this service, the request and exec. If it returns
                        // null without having called exec, the request is still sent here.
                        if (null == rei) {
                            resp = exec.execute();
                        }
                        else {
                            resp = rei.execute(ApacheRestConnectionServiceImpl.this,
                                    req, exec);

                            if (null == resp
                                    && !called.get()) {
                                resp = exec.execute();
                            }
                        }

                        // 418 signals an unsupported client version
                        if(resp.getStatusCode() == 418) {
                            // Listeners hear BAD_VERSION first. Each non-null handler is then
                            // given the exception, and finally it is thrown out of execute.
                            ApacheRestConnectionServiceImpl.this.notify(ConnectionServiceListener.Event.BAD_VERSION);

                            final VersionCheckException e =
                                    new VersionCheckException(resp.getStatusReasonPhrase());

                            for (Reference<MagnetRestExceptionHandler> exceptionHandlerRef : restExceptionHandlerRefs) {
                                final MagnetRestExceptionHandler exceptionHandler = exceptionHandlerRef.get();

                                if(exceptionHandler != null) {
                                    exceptionHandler.handleException(e);
                                }
                            }

                            throw e;
                        }

                        return resp;
                    }
                };

                final Context ctx = contextService.createBuilder().build();
                return contextService.callInContext(ctx, cr);
            } finally {
                TimeCheck.recordElapsed(getClass().getSimpleName() + "#execute",
                        System.currentTimeMillis() - st);
            }
        }

        @Override
        public void addHeader(AbstractHeader header) {
            addHeader(header.getName(), header.getValue());
        }

        /**
         * Adds the header only when no header of that name exists on the message yet.
         */
        @Override
        public void addHeaderIfNotSet(String headerName, String value) {
            if(getMsg().containsHeader(headerName)) {
                return;
            }

            addHeader(headerName, value);
        }

        @Override
        public void addHeader(String name, String value) {
            getMsg().addHeader(name, value);
        }

        /**
         * The URI is rebuilt through URIBuilder, which encodes the parameter, and a second call
         * with the same name adds it again. The cast holds for all four request kinds.
         */
        @Override
        public void addParameter(String paramaterName, String parameterValue) {
            HttpRequestBase msg = (HttpRequestBase) getMsg();
            try {
                msg.setURI(new URIBuilder(msg.getURI()).addParameter(paramaterName, parameterValue).build());
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Copies the headers into a read-only snapshot, so later changes to the message do not
         * show up in the list.
         */
        @Override
        public List<AbstractHeader> getHeaders() {
            List<AbstractHeader> result = new ArrayList<AbstractHeader>();
            Header[] headers = getMsg().getAllHeaders();
            for (Header h : headers) {
                result.add(new AbstractHeader(h.getName(), h.getValue()) {
                });
            }
            return Collections.unmodifiableList(result);
        }

        /**
         * The returned entity changes nothing until it is passed to setEntity(SpecialEntity),
         * which commits it onto this message.
         */
        public FormEntity createFormEntity() {
            return new RestFormEntity(getMsg());
        }

        public StringEntity createStringEntity() {
            return new RestStringEntity(getMsg());
        }

        /**
         * Null for GET and DELETE requests, which carry no entity, and for entities without a
         * content type.
         */
        @Override
        public String getEntityContentType() {
            Object msg = getMsg();
            if (HttpEntityEnclosingRequestBase.class.isInstance(msg)) {
                HttpEntity entity = HttpEntityEnclosingRequestBase.class.cast(msg).getEntity();
                if (null != entity && null != entity.getContentType()) {
                    return entity.getContentType().getValue();
                }
            }

            return null;
        }

        /**
         * Returns 0 when there is no entity. Marshalled entities report -1, meaning the length is
         * unknown.
         */
        @Override
        public long getEntityContentLength() {
            Object msg = getMsg();
            if (HttpEntityEnclosingRequestBase.class.isInstance(msg)) {
                HttpEntity entity = HttpEntityEnclosingRequestBase.class.cast(msg).getEntity();
                if (null != entity) {
                    return entity.getContentLength();
                }
            }
            return 0;
        }

        /**
         * Writes nothing when the message cannot carry an entity or has none set.
         */
        @Override
        public void writeEntityContent(OutputStream os) throws IOException {
            Object msg = getMsg();
            if (HttpEntityEnclosingRequestBase.class.isInstance(msg)) {
                HttpEntity entity = HttpEntityEnclosingRequestBase.class.cast(msg).getEntity();
                if (null != entity) {
                    entity.writeTo(os);
                }
            }
        }
    }

    /**
     * POST request. overrideHost is set only by buildPost(URL), so that request goes to the URL's
     * own server.
     */
    private class RestPostRequest
        extends RestRequest
        implements PostRequest {

        private HttpPost http;
        private HttpHost overrideHost;

        private RestPostRequest(HttpPost post, HttpHost overrideHost) {
            http = post;
            this.overrideHost = overrideHost;
        }

        @Override
        public URI getUri() {
            return getMsg().getURI();
        }

        @Override
        public String getMethod() {
            return "POST";
        }

        @Override
        public HttpPost getMsg() {
            return this.http;
        }

        /**
         * Sends to the override host when one is set, otherwise to the connection host.
         */
        @Override
        protected HttpResponse doExecute()
            throws Exception {
            return client.get().execute(
                    (overrideHost == null) ? host : overrideHost, getMsg());
        }

        /**
         * A ready HttpEntity is used as is. Any other object is marshalled through wrapResource
         * when the request is sent.
         */
        @Override
        public <T> void setEntity(final T rawEntity) {
            final HttpEntity httpEntity = HttpEntity.class.isInstance(rawEntity)
                ? HttpEntity.class.cast(rawEntity) : wrapResource(rawEntity);
            getMsg().setEntity(httpEntity);
        }

        @Override
        public void setEntity(InputStream is, long size) {
            // The stream is read when the request is written, using the given size as the content
            // length.
            getMsg().setEntity(new HttpEntityWrapper(new InputStreamEntity(is, size)));
        }

        @Override
        public void setEntity(SpecialEntity specialEntity) {
            // Committing writes onto the message this special entity was created from. A
            // SpecialEntity not made by createFormEntity or createStringEntity fails the cast with
            // ClassCastException.
            RestSpecialEntity.class.cast(specialEntity).commit();
        }
    }

    /**
     * GET request, with an override host only when built by buildGet(URL).
     */
    private class RestGetRequest
        extends RestRequest
        implements GetRequest {

        private HttpGet http;
        private HttpHost overrideHost;

        private RestGetRequest(HttpGet get, HttpHost overrideHost) {
            http = get;
            this.overrideHost = overrideHost;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public URI getUri() {
            return getMsg().getURI();
        }

        @Override
        public HttpGet getMsg() {
            return this.http;
        }

        /**
         * Same host choice as the POST request.
         */
        @Override
        protected HttpResponse doExecute()
            throws Exception {
            return client.get().execute(
                    (overrideHost == null) ? host : overrideHost, getMsg());
        }
    }

    /**
     * PUT request. It has no override host, so it always goes to the connection host.
     */
    private class RestPutRequest
        extends RestRequest
        implements PutRequest {

        private HttpPut http;

        private RestPutRequest(HttpPut put) {
            http = put;
        }

        @Override
        public String getMethod() {
            return "PUT";
        }

        @Override
        public URI getUri() {
            return getMsg().getURI();
        }

        @Override
        public HttpPut getMsg() {
            return this.http;
        }

        @Override
        protected HttpResponse doExecute()
            throws Exception {
            return client.get().execute(host, getMsg());
        }

        /**
         * Same entity handling as the POST request.
         */
        @Override
        public <T> void setEntity(T rawEntity) {
            HttpEntity httpEntity = HttpEntity.class.isInstance(rawEntity)
                ? HttpEntity.class.cast(rawEntity) : wrapResource(rawEntity);
            getMsg().setEntity(httpEntity);
        }

        @Override
        public void setEntity(InputStream is, long size) {
            getMsg().setEntity(new HttpEntityWrapper(new InputStreamEntity(is, size)));
        }

        @Override
        public void setEntity(SpecialEntity specialEntity) {
            RestSpecialEntity.class.cast(specialEntity).commit();
        }

    }

    /**
     * DELETE request, always sent to the connection host. buildDelete(URL) therefore strips the
     * host part from its URL first.
     */
    private class RestDeleteRequest
        extends RestRequest
        implements DeleteRequest {

        private HttpDelete http;

        private RestDeleteRequest(HttpDelete delete) {
            http = delete;
        }

        @Override
        public String getMethod() {
            return "DELETE";
        }

        @Override
        public URI getUri() {
            return getMsg().getURI();
        }

        @Override
        public HttpDelete getMsg() {
            return this.http;
        }

        @Override
        protected HttpResponse doExecute()
            throws Exception {
            return client.get().execute(host, getMsg());
        }
    }

    /**
     * Wraps the raw HttpResponse that process has already checked. All status, header and body
     * access goes through it.
     */
    private class RestResponse
        implements Response {

        private HttpResponse response;

        private RestResponse(HttpResponse result) {
            response = result;
        }

        @Override
        public String toString() {
            return response.getStatusLine().toString();
        }

        @Override
        public int getStatusCode() {
            return response.getStatusLine().getStatusCode();
        }

        @Override
        public String getStatusReasonPhrase() {
            return response.getStatusLine().getReasonPhrase();
        }

        /**
         * Consumes any remaining entity so that the underlying connection can be reused. A null
         * response or entity is skipped.
         */
        @Override
        public void close()
            throws IOException {
            if (response == null) {
                return;
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                consumeContent(entity);
            }
        }

        /**
         * Copies the headers into a read-only list, keeping their order and any duplicates.
         */
        @Override
        public List<AbstractHeader> getAllHeaders() {
            ArrayList<AbstractHeader> result =
                new ArrayList<AbstractHeader>();
            Header[] headers = response.getAllHeaders();
            if (null != headers) {
                for (Header header : headers) {
                    result.add(new AbstractHeader(header.getName(), header
                        .getValue()) {});
                }
            }
            return Collections.unmodifiableList(result);
        }

        @Override
        public String getFirstHeaderAsString(String name) {
            Header header = response.getFirstHeader(name);
            if (header == null) {
                return null;
            }
            return header.getValue();
        }

        /**
         * Checks run in this order: no entity gives null; String is read whole through
         * EntityUtils; a null stream gives null; a known zero length closes the stream and gives
         * null. An unknown length (-1) is read normally. A missing content type is treated as
         * text/plain.
         */
        @Override
        public <T> T unwrap(Class<? extends T> clazz)
            throws IOException {

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return null;
            }

            if (clazz == String.class) {
                return (T) EntityUtils.toString(entity);
            }

            InputStream contentStream = entity.getContent();
            if (contentStream == null) {
                return null;
            }

            if (entity.getContentLength() == 0) {
                contentStream.close();
                return null;
            }
            Header contentTypeHeader = entity.getContentType();
            String contentTypeString =
                    contentTypeHeader != null ? contentTypeHeader.getValue() : "text/plain";

            return ApacheRestConnectionServiceImpl.this.unwrap(contentTypeString, contentStream, clazz);
        }

        /**
         * An IOException while discarding the body is logged and swallowed, so close and
         * consumeContent never throw.
         */
        public void consumeContent(HttpEntity httpEntity) {
            try {
                httpEntity.consumeContent();
            } catch (IOException e) {
                AbstractRestLikeConnectionService.LAZY.LOG.swallowing(e);
            }
        }

        /**
         * call to consume the contents of an HttpResponse when it is known
         * content should not be retrieved.
         */
        @Override
        public void consumeContent() {
            HttpEntity httpEntity = response.getEntity();
            if (httpEntity != null) {
                consumeContent(httpEntity);
            }
        }

        /**
         * Expects the response to have an entity; callers can check hasContent first.
         */
        @Override
        public InputStream getEntityContent() throws IOException {
            return response.getEntity().getContent();
        }

        /**
         * True only for an entity that is present and streaming.
         */
        @Override
        public boolean hasContent() {
            return response.getEntity() != null
                    && response.getEntity().isStreaming();
        }
    }

    /**
     * Holds the message an entity was created for, and defers attaching the body until commit.
     */
    private abstract class RestSpecialEntity {

        protected final AbstractHttpMessage http;

        private RestSpecialEntity(AbstractHttpMessage msg) {
            http = msg;
        }

        protected abstract void commit();
    }

    private class RestFormEntity
        extends RestSpecialEntity
        implements FormEntity {

        /**
         * Parameters keep their insertion order and may repeat, and are form-encoded together at
         * commit.
         */
        private List<NameValuePair> formparams = new ArrayList<NameValuePair>();

        private RestFormEntity(AbstractHttpMessage msg) {
            super(msg);

            assert HttpEntityEnclosingRequestBase.class.isInstance(http);
        }

        @Override
        public void addParam(String name, String value) {
            formparams.add(new BasicNameValuePair(name, value));
        }

        @Override
        public boolean hasFormParams() {
            return formparams.size() > 0;
        }

        /**
         * With no parameters, commit sets nothing, so any entity already on the message stays in
         * place. Otherwise the parameters are encoded in UTF-8 and sent as
         * application/x-www-form-urlencoded.
         */
        @Override
        protected void commit() {
            if (hasFormParams()) {
                try {
                    UrlEncodedFormEntity entity =
                        new UrlEncodedFormEntity(formparams, "UTF-8");
                    entity.setContentType("application/x-www-form-urlencoded");
                    HttpEntityEnclosingRequestBase.class.cast(http).setEntity(entity);
                } catch (UnsupportedEncodingException e) {
                    throw new PlatformRuntimeException(e);
                }
            }
        }
    }

    private class RestStringEntity
        extends RestSpecialEntity
        implements StringEntity {

        /**
         * Set at most once by setBody, as its assertion requires, and attached to the message only
         * by commit.
         */
        private org.apache.http.entity.StringEntity theOneEntity;

        private RestStringEntity(AbstractHttpMessage msg) {
            super(msg);

            assert HttpEntityEnclosingRequestBase.class.isInstance(http);
        }

        @Override
        protected void commit() {
            // Commit without a prior setBody leaves the message's entity unchanged.
            if (null != theOneEntity) {
                HttpEntityEnclosingRequestBase.class.cast(http).setEntity(theOneEntity);
            }
        }

        @Override
        public void setBody(String theOneVal) {
            assert null == theOneEntity;
            try {
                theOneEntity = new org.apache.http.entity.StringEntity(theOneVal, "UTF-8");
            } catch (java.nio.charset.UnsupportedCharsetException e) {
                throw new PlatformRuntimeException(e);
            }
        }
    }

    /**
     * Marshals the entity straight into the output stream when the client writes the request. The
     * length stays unknown (-1) and getContent is null, so only writeTo produces the body.
     * Reporting it as repeatable allows a second write, which marshals the entity again.
     */
    private class RestHttpEntity<T> extends AbstractHttpEntity implements HttpEntity {

        private final T entity;
        private final Marshaller<T> marshaller;
        private final String mediaType;

        private RestHttpEntity(T entity, Marshaller<T> marshaller, String mediaType) {
            this.entity = entity;
            this.marshaller = marshaller;
            this.mediaType = mediaType;
            setChunked(false);
            setContentType(mediaType);
        }

        public boolean isRepeatable() {
            return true;
        }

        @Override
        public long getContentLength() {
            return -1;
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException {
            return null;
        }

        @Override
        public void writeTo(OutputStream outputStream) throws IOException {
            marshaller.write(entity, outputStream, mediaType);
        }

        @Override
        public boolean isStreaming() {
            return false;
        }
    }

    /**
     * Writes the entity as a multipart/related body through EntityMessageBodyWriter, declaring
     * ResourceNode as its type and using the base64 support. It reports itself as not repeatable,
     * so the body is written once per send.
     */
    private class MultipartHttpEntity<T> extends AbstractHttpEntity implements HttpEntity {

        private final T entity;
        private final Marshaller<T> marshaller;
        private final String mediaType;

        private MultipartHttpEntity(T entity, Marshaller<T> marshaller, String mediaType) {
            this.entity = entity;
            this.marshaller = marshaller;
            this.mediaType = mediaType;
            setChunked(false);
            setContentType(MULTIPART_RELATED);
        }

        public boolean isRepeatable() {
            return false;
        }

        @Override
        public long getContentLength() {
            return -1;
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException {
            return null;
        }

        @Override
        public void writeTo(OutputStream outputStream) throws IOException {
            final EntityMessageBodyWriter bodyWriter = new EntityMessageBodyWriter(marshaller, base64);
            bodyWriter.writeTo(entity, ResourceNode.class, MULTIPART_RELATED, outputStream);
        }

        @Override
        public boolean isStreaming() {
            return false;
        }
    }

	/**
	 * Fixed defaults: inactive, no auto-connect, http on localhost port 8080 with context "rest",
	 * and no credentials or key material. Because isActive is false, isForUs rejects this config
	 * and tryConnect only logs.
	 */
	public static class DefaultConfigBean
	implements ConnectionServiceConfigBean
	{
		@Override
		public boolean isActive() {
			return Boolean.valueOf("false");
		}

		@Override
		public boolean isAutoConnect() {
		    return Boolean.valueOf("false");
		}

		@Override
		public boolean isEnabled() {
		    return Boolean.valueOf("true");
		}

		@Override
		public String getProtocol() {
		    return "http";
		}

		@Override
		public String getHostname() {
		    return "localhost";
		}

		@Override
		public Integer getPort() {
		    return Integer.valueOf("8080");
		}

		@Override
		public String getContext() {
		    return "rest";
		}

		@Override
		public Integer getConnectionTimeoutInSecs() {
		    return Integer.valueOf("30");
		}

		@Override
		public Integer getMaxConnections() {
		    return Integer.valueOf("20");
		}

		@Override
		public String getUsername() {
		    return null;
		}

		@Override
		public String getCredential() {
		    return null;
		}

		@Override
		public String getAuthority() {
		    return null;
		}

		@Override
		public String getApplicationId() {
		    return null;
		}

		@Override
		public String getDeviceToken() {
		    return null;
		}

		@Override
		public String getCredentialType() {
		    return "cleartext";
		}

		@Override
		public String getHostNameVerifier() {
		    return "BROWSER_COMPATIBLE_HOSTNAME_VERIFIER";
		}

		@Override
		public String getKeyStorePath() {
		    return null;
		}

		@Override
		public String getKeyStorePassword() {
		    return null;
		}

		@Override
		public String getKeyAlias() {
		    return null;
		}

		@Override
		public String getKeyPassword() {
		    return null;
		}

		@Override
		public String getTrustStorePath() {
		    return null;
		}

		@Override
		public String getTrustStorePassword() {
		    return null;
		}

		@Override
		public String getSslType() {
		    return null;
		}

	}
}
