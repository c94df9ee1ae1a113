/*
 * Splits the text of a REST example into sections headed by lines starting with '#', and returns
 * the request and response sections as a Result. Headers are case-insensitive, repeated headers
 * add to the same section, and both sections must be present and non-empty.
 */
package com.priraro.langpack.builder.rest;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

/**
 * Parsing the body of REST example extracted from github gist
 */
@Singleton
public class GistParser
{
  /**
   * Result of parsing
   */
  public static class Result
  {
    /**
     * The request section in the gist
     */
    private final String request;
    /**
     * The response section in the gist
     */
    private final String response;

    public Result(String request, String response)
    {
      this.request = request;
      this.response = response;
    }

    public String getRequest()
    {
      return request;
    }

    public String getResponse()
    {
      return response;
    }
  }

  /**
   * Parse the github gist body to locate the request and response parts
   */
  public Result parse(InputStream is) throws IOException
  {
    // Reads the whole stream into memory with the platform default charset.
    List<String> lines = IOUtils.readLines(is);
    Map<String, StringBuilder> sections = new HashMap<String, StringBuilder>();
    String currentSection = "";
    StringBuilder currentSb = null;
    for (String line : lines)
    {
      // Lines are trimmed before use, so indentation inside the request or response body is lost.
      line = line.trim();
      // Any line starting with '#' starts a new section, including such a line inside a body; for
      // example "# Request" becomes section "request".
      if (line.startsWith("#"))
      {
        line = line.substring(1).trim();
        currentSection = line.toLowerCase();
        currentSb = sections.get(currentSection);
        if (null == currentSb)
        {
          currentSb = new StringBuilder();
          sections.put(currentSection, currentSb);
        }
      }
      else if (!currentSection.isEmpty())
      {
        assert null != currentSb;
        currentSb.append(line).append("\n");
      }
    }
    // The request is checked first, so a stream with neither section reports the missing request.
    StringBuilder request = sections.get("request");
    if (null != request && request.length() > 0)
    {
      StringBuilder response = sections.get("response");
      if (null != response && response.length() > 0)
      {
        return new Result(request.toString().trim(), response.toString().trim());
      }
      else
      {
        throw new IllegalArgumentException("#Response section is required");
      }
    }
    else
    {
      throw new IllegalArgumentException("#Request section is required");
    }
  }
}
