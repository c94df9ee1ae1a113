package com.priraro.sysprop;

/**
 * Boolean switches from system properties.
 */
public final class SysProp {

    private SysProp() {
    }

    /**
     * @return the system property parsed as a boolean, or the default when it is not set
     */
    public static boolean isSet(String name, boolean defaultValue) {
        String value = System.getProperty(name);
        return null == value ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
