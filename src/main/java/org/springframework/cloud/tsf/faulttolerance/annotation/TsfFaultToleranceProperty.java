/*
 * Name and value pair listed in the properties member of TsfFaultTolerance.
 */
package org.springframework.cloud.tsf.faulttolerance.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TsfFaultToleranceProperty {
    String name();
    String value();
}
