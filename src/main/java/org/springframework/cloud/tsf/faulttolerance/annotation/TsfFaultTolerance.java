/*
 * Declares per-method fault tolerance rules read by TsfFaultToleranceUtil.execute: the strategy
 * selects retries or parallel attempts, the exception lists decide which failures count, and
 * fallbackMethod names the method to call after a counted failure.
 */
package org.springframework.cloud.tsf.faulttolerance.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cloud.tsf.faulttolerance.model.TsfFaultToleranceStragety;

@Inherited
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TsfFaultTolerance {
    String fallbackMethod() default "";
    TsfFaultToleranceProperty[] properties() default {};
    Class<? extends Throwable>[] ignoreExceptions() default {};
    Class<? extends Throwable>[] raisedExceptions() default {};

    TsfFaultToleranceStragety strategy() default TsfFaultToleranceStragety.FAIL_FAST;
    /**
     * Extra tries after the first, used only under FAIL_OVER; 2 gives at most 3 calls.
     */
    int maxAttempts() default 0;
    int parallelism() default 1;
}
