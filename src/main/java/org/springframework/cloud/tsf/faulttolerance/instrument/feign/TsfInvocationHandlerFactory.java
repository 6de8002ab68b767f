/*
 * Builds Feign proxy handlers that send annotated interface methods through
 * TsfFaultToleranceUtil.execute and every other call to Feign's default handler. The guarded call
 * and its fallback both run through the per-method dispatch map with the proxy's original
 * arguments, so a fallback must itself be a method of the same client interface.
 */
package org.springframework.cloud.tsf.faulttolerance.instrument.feign;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;

import feign.InvocationHandlerFactory;
import feign.Target;

import org.springframework.cloud.tsf.faulttolerance.annotation.TsfFaultTolerance;
import org.springframework.cloud.tsf.faulttolerance.util.TsfFaultToleranceUtil;

public class TsfInvocationHandlerFactory implements InvocationHandlerFactory {

    private final InvocationHandlerFactory defaultFactory = new InvocationHandlerFactory.Default();

    @Override
    public InvocationHandler create(Target target, Map<Method, MethodHandler> dispatch) {
        InvocationHandler defaultHandler = defaultFactory.create(target, dispatch);
        return (proxy, method, args) -> {
            TsfFaultTolerance tsfFaultTolerance = method.getAnnotation(TsfFaultTolerance.class);
            // Methods without the annotation, including the proxy's Object methods, keep the
            // behaviour of Feign's default handler.
            if (tsfFaultTolerance == null) {
                return defaultHandler.invoke(proxy, method, args);
            }
            // One lambda serves both roles because it looks up the handler of whatever Method it
            // receives; execute decides whether that is the guarded method or the fallback.
            TsfFaultToleranceUtil.Invocation dispatching = m -> dispatch.get(m).invoke(args);
            return TsfFaultToleranceUtil.execute(tsfFaultTolerance, method, dispatching, dispatching);
        };
    }
}
