package com.priraro.config.common;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Named;

/**
 * Naming rules for methods and bean attributes.
 */
public class NamedHandler {

    protected NamedHandler() {
    }

    /** The {@code @Named} value of the method, else its Java name. */
    public static String nameOf(Method m) {
        Named named = m.getAnnotation(Named.class);
        return (null != named && named.value().length() > 0) ? named.value() : m.getName();
    }

    /**
     * The attribute of a bean accessor: "getFoo" and "isFoo" give "foo"; with gettersOnly false
     * "setFoo" too. Null when the name is not an accessor.
     */
    public static String getBeanAttributeName(String methodName, boolean gettersOnly) {
        String rest = null;
        if (methodName.startsWith("get") && methodName.length() > 3) {
            rest = methodName.substring(3);
        } else if (methodName.startsWith("is") && methodName.length() > 2) {
            rest = methodName.substring(2);
        } else if (!gettersOnly && methodName.startsWith("set") && methodName.length() > 3) {
            rest = methodName.substring(3);
        }
        if (null == rest || !Character.isUpperCase(rest.charAt(0))) {
            return null;
        }
        return decapitalize(rest);
    }

    /** The spellings an attribute name may be written in. */
    public static Set<String> extractPossibleNames(String attributeName) {
        Set<String> names = new LinkedHashSet<String>();
        names.add(attributeName);
        if (attributeName.length() > 0) {
            names.add(decapitalize(attributeName));
            names.add(Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1));
            names.add(attributeName.toLowerCase());
        }
        return names;
    }

    /** The explicit name of the method, else its bean attribute name, else its Java name. */
    public static String extractBestPossibleName(Method m) {
        String name = nameOf(m);
        if (name.equals(m.getName())) {
            String attr = getBeanAttributeName(name, true);
            if (null != attr) {
                name = attr;
            }
        }
        return name;
    }

    /** "Foo" gives "foo"; "URL" stays "URL". */
    static String decapitalize(String s) {
        if (s.length() > 1 && Character.isUpperCase(s.charAt(1)) && Character.isUpperCase(s.charAt(0))) {
            return s;
        }
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
