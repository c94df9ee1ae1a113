/*
 * Declares the configuration bean for the async manager's preferences: two optional Long getters
 * give timeouts in seconds, and each is paired with a string constant holding its default value.
 */
package com.priraro.async.impl;

import com.priraro.common.api.Description;
import com.priraro.config.api.ConfigBean;
import com.priraro.inject.Optional;

import javax.inject.Named;

/**
 * Async service provider - user preferences for the async Manager service
 */
@ConfigBean
@Named(AsyncManagerConfigPreferencesConfigBean.NAME)
public interface AsyncManagerConfigPreferencesConfigBean {
    public static final String NAME = "AsyncManagerConfigPreferencesConfig";


    public static final String DEFAULT_REQUEST_TIMEOUT_SECS = "30";

    @Optional
    @Description("The time in seconds after which the request will be adandoned if not yet submitted.")
    Long getDefaultRequestTimeoutInSecs();

    /**
     * 2592000 seconds is 30 days (30 × 86400).
     */
    public static final String DEFAULT_RESULT_TIMEOUT_SECS = "2592000";

    @Optional
    @Description("The time in seconds to hold on to the result for (for caching purposes).")
    Long getDefaultResultTimeoutInSecs();

}
