package com.priraro.rest.core.marshalling;

import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;
import com.priraro.model.api.Resource;
import com.priraro.model.impl.RestGenericCollection;
import com.priraro.model.spi.marshallers.common.AbstractMarshaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Singleton;

/**
 * Reads/writes a line separated list of uris on input or output streams.
 *
 * NOTE:  This is very optimistic - the URIs created can be anything - this
 * marshaller does not know what backing entities these URIs may represent.
 *
 */
@Singleton
@NamedAlias({"uri-list", "text/uri-list"})
@SupportedTargets({
  RestGenericCollection.class
})
public class UrlCollectionUriListMarshaller extends
    AbstractMarshaller<RestGenericCollection<URL, Resource>> {

  // The same two names as the @NamedAlias.
  private static final Set<String> MEDIA_TYPES = Collections.unmodifiableSet(new HashSet<String>(
                                                     Arrays.asList("uri-list", "text/uri-list")));

  @Override
  public Set<String> getSupportedMediaTypes() {
      return MEDIA_TYPES;
  }

  @Override
  public void write(RestGenericCollection<URL, Resource> collection, OutputStream stream, String context)
      throws IOException {
    // Uses the platform default charset. The writer is flushed, not closed, so the caller's stream
    // stays open.
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream));

    // Entries are separated by the line separator with none after the last one. An empty page
    // writes nothing.
    boolean first = true;
    for (URL url : collection.getPage()) {
      if (! first) {
        writer.println();
      }
      first = false;
      writer.write(url.toString());
    }

    writer.flush();
  }

  @Override
  public RestGenericCollection<URL, Resource> read(Class<?> type, InputStream stream,
      String mediaType) throws IOException {

    List<URL> list = new ArrayList<URL>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
    StringBuilder builder = new StringBuilder();

    String line;
    while ((line = reader.readLine()) != null) {
      // Lines are trimmed and rejoined with "\n" so the pattern scans a single text.
      builder.append(line.trim()).append("\n");
    }

    // Empty input, or text with no match, gives an empty collection rather than an error.
    if (builder.length() > 0) {
      List<URL> parsed = UrlListParser.parseUrls(builder.toString());
      if (parsed != null) {
        list = parsed;
      }
    }

    // Note: not officially a "query", because we have no fields - though perhaps we
    // should indicate something about the text_uri_list somehow?
    return new RestGenericCollection<URL, Resource>(RestGenericCollection.Type.ENTITY,
        list, 0, list.size(), list.size(), null, false);
  }

  /**
   *
   * Utility for finding URLs.
   *
   */
  public static class UrlListParser {

    /**
     * Characters allowed anywhere in a matched URL, including the end.
     */
    private static final String VALID_CHARS = "-\\w+&@#/%=~()|";
    private static final String VALID_NON_TERMINAL = "?!:,.;";

    /**
     * This Regexp can be used to identify URLs in a plain-text.
     */
    private static final Pattern URI_FINDER_PATTERN = Pattern.compile(
                                                          "\\(*" + //Start may begin with (
                                                          "https?://" + //match http:// or https:// to the start.
                                                          "[" + VALID_CHARS + VALID_NON_TERMINAL + "]*" +
                                                          "[" + VALID_CHARS + "]", //urls must end with specific chars
                                                          Pattern.CASE_INSENSITIVE);

    /**
     * Extract urls from a piece of text or return null if no urls were found.
     */
    public static List<URL> parseUrls(String text) {
      // Null, not an empty list, when nothing matches. The caller relies on this.
      List<URL> result = null;
      if (null != text && text.length() > 0) {
        Matcher matcher = URI_FINDER_PATTERN.matcher(text);
        if (matcher.find()) {
          result = new ArrayList<URL>();
          do {
            String urlStr = matcher.group();
            try {
              // Matches that java.net.URL rejects are dropped silently.
              result.add(new URL(urlStr));
            } catch (MalformedURLException e) {
              // Skip
            }
          } while (matcher.find());
        }
      }

      return result;
    }

  }

}
