/*
 * Registers the fault tolerance beans after Feign's own auto-configuration, and only while
 * feign.hystrix.enabled is false or unset. The aspect bean has no further condition. The Feign
 * bean post-processor and a prototype Feign builder are added only when Feign is on the classpath
 * and feign.tsf.enabled is present and not false. Both get their invocation handler factory from
 * tsfInvocationHandlerFactory().
 */
package org.springframework.cloud.tsf.faulttolerance.config;

import feign.Feign;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.cloud.tsf.faulttolerance.instrument.TsfFaultToleranceAspect;
import org.springframework.cloud.tsf.faulttolerance.instrument.feign.TsfFaultToleranceFeign;
import org.springframework.cloud.tsf.faulttolerance.instrument.feign.TsfFaultToleranceFeignBeanPostProcessor;
import org.springframework.cloud.tsf.faulttolerance.instrument.feign.TsfInvocationHandlerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
@AutoConfigureAfter(FeignAutoConfiguration.class)
@ConditionalOnProperty(name = "feign.hystrix.enabled", havingValue = "false", matchIfMissing = true)
public class TsfFaultToleranceFilterAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(TsfFaultToleranceFilterAutoConfiguration.class);

    @Bean
    public TsfFaultToleranceAspect tsfFaultToleranceAspect() { return new TsfFaultToleranceAspect();}

    @Bean
    @ConditionalOnProperty(name = "feign.tsf.enabled")
    @ConditionalOnClass(Feign.class)
    public TsfFaultToleranceFeignBeanPostProcessor tsfFaultToleranceFeignBeanPostProcessor() {
        // Calling the bean method inside this @Configuration class goes through Spring's
        // configuration proxy, so the post-processor and the builder share one factory bean rather
        // than separate instances.
        return new TsfFaultToleranceFeignBeanPostProcessor(tsfInvocationHandlerFactory());
    }

    /**
     * Prototype-scoped Feign builder using the fault tolerance invocation handler factory.
     */
    @Bean
    @Scope("prototype")
    @ConditionalOnMissingBean
    @ConditionalOnClass(Feign.class)
    @ConditionalOnProperty(name = "feign.tsf.enabled")
    public Feign.Builder feignTsfBuilder() {
        // The returned builder is a TsfFaultToleranceFeign.Builder, which the post-processor
        // skips, so it is not rewired a second time.
        return TsfFaultToleranceFeign.builder(tsfInvocationHandlerFactory());
    }

    /**
     * Single factory instance shared by the post-processor and the builder.
     */
    @Bean
    TsfInvocationHandlerFactory tsfInvocationHandlerFactory() {
        return new TsfInvocationHandlerFactory();
    }
}
