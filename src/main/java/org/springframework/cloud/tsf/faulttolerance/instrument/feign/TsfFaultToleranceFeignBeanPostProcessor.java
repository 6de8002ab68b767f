/*
 * Rewires Feign builder beans before initialization so that the clients they build use the fault
 * tolerance invocation handler factory and a contract wrapped in TsfFaultToleranceContractHolder.
 * Every other bean passes through unchanged.
 */
package org.springframework.cloud.tsf.faulttolerance.instrument.feign;

import feign.Contract;
import feign.Feign;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

@Component
public class TsfFaultToleranceFeignBeanPostProcessor implements BeanPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(TsfFaultToleranceFeignBeanPostProcessor.class);

    private TsfInvocationHandlerFactory factory;

    public TsfFaultToleranceFeignBeanPostProcessor(TsfInvocationHandlerFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // TsfFaultToleranceFeign.Builder instances are excluded because they were created with the
        // factory already.
        if (bean instanceof Feign.Builder && !(bean instanceof TsfFaultToleranceFeign.Builder)) {
            logger.info("[TSF FAULT TOLERANCE INIT] INIT FAULT TOLERANCE FEIGN INTERCEPTOR BEAN");
            Feign.Builder builder = (Feign.Builder) bean;
            // Any contract set on the builder before this point is replaced by Contract.Default
            // wrapped in the holder.
            return builder.invocationHandlerFactory(factory)
                    .contract(new TsfFaultToleranceContractHolder(new Contract.Default()));
        } else {
            return bean;
        }
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

}
