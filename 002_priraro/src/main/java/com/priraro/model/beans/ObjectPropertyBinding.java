package com.priraro.model.beans;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

/**
 * Pairs the read method with the member used to write. Member lets the write side be a Method or a
 * Field.
 */
public class ObjectPropertyBinding {
    private Method getMethod;
    private Member setMember;

    public ObjectPropertyBinding(Method getMethod, Member setMember) {
        this.getMethod = getMethod;
        this.setMember = setMember;
    }

    public Method getGetMethod() {
        return getMethod;
    }

    public Member getSetMember() {
        return setMember;
    }

    /**
     * The getter is invoked with no arguments. A new empty array is returned on every call.
     */
    public Object[] getGetInvocationArguments() {
        /**
         * -- note we can handle parameters in some mechanism here, such as adding direct
         * support for java.util.Map (assuming key of type string), or for binding of
         * list. The key would be to allow resolving the object's parameter, say as
         * an array of objects of all possible parameters. Or we can use a bitmap to
         * determine missing objects.
         */
    	
        return new Object[0];
    }

    /**
     * The setter receives exactly one argument, the value itself, which is passed through even
     * when null.
     */
    public Object[] getSetInvocationArguments(Object value) {
        /**
         * -- Here, unlike get, the value is required.
         */
        return new Object[] {
            value
        };
    }
}
