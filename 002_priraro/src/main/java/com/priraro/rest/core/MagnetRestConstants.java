/*
 * Shared string names for the REST layer: two body marker values, reserved query parameter names,
 * one request header and reserved path segments.
 */
package com.priraro.rest.core;

public interface MagnetRestConstants {
  /**
   * The two body markers use double underscores at both ends, unlike the single-prefixed _magnet_
   * names that follow.
   */
  public static final String EMPTY_STRING_BODY = "__empty_string_body__";
  public static final String NULL_REFERENCE = "__null_reference__";
  public static final String PATH_MAGNET_QUERIES = "_magnet_queries";
  public static final String PARAM_MAGNET_COLLECTION = "_magnet_collection";
  public static final String PARAM_MAGNET_TYPE = "_magnet_type";
  public static final String PARAM_MAGNET_CONNECTOR = "_magnet_connector";
  public static final String PARAM_MAGNET_ID = "_magnet_id";
  public static final String PARAM_MAGNET_ASCENDING = "_magnet_ascending";
  public static final String PARAM_MAGNET_DESCENDING = "_magnet_descending";
  public static final String PARAM_MAGNET_SELECT = "_magnet_select";
  public static final String PARAM_MAGNET_RELATION = "_magnet_relation";
  public static final String PARAM_MAGNET_MAX_RESULTS = "_magnet_max_results";
  public static final String PARAM_MAGNET_PAGE_SIZE = "_magnet_page_size";
  public static final String PARAM_MAGNET_START_POS = "_magnet_start_pos";
  public static final String PARAM_MAGNET_METHOD = "_magnet_method";
  public static final String PARAM_MAGNET_BODY = "_magnet_body";
  /**
   * The constant is named GOTO_PAGE, but the value sent is _magnet_page.
   */
  public static final String PARAM_MAGNET_GOTO_PAGE = "_magnet_page";  
  /**
   * This is the only header name here, and it uses the X-Magnet- form instead of the underscore
   * prefix.
   */
  public static final String HEADER_MAGNET_BASE = "X-Magnet-Base";
  public static final String PATH_MAGNET_SERVER_STATUS = "_magnet_server_status";
  public static final String PATH_MAGNET_SERVER_INFO = "_magnet_server_info";
}
