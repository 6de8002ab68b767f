/*
 * Wraps a reflected fallback method; ABSENT holds null so that a failed lookup can still be
 * cached.
 */
package org.springframework.cloud.tsf.faulttolerance.common;

import java.lang.reflect.Method;

/**
 * A wrapper for fallback method
 */
public class FallbackMethod {

    private final Method method;
    public static final FallbackMethod ABSENT = new FallbackMethod(null);

    public FallbackMethod(Method method) {
        this.method = method;
    }

    public Method getMethod() {
        return method;
    }
}
