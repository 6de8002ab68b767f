package org.springframework.cloud.tsf.faulttolerance.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.cloud.tsf.faulttolerance.config.TsfFaultToleranceAutoConfiguration;

/**
 * Enable the Tsf fault tolerance service.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@ImportAutoConfiguration(TsfFaultToleranceAutoConfiguration.class)
public @interface EnableTsfFaultTolerance {
   
}
