/*
 * Around advice for every method that carries the fault-tolerance annotation. It passes the
 * annotation and the resolved Method to TsfFaultToleranceUtil.execute, with one callback that
 * proceeds with the intercepted call and one that invokes a given fallback Method.
 */
package org.springframework.cloud.tsf.faulttolerance.instrument;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.cloud.tsf.faulttolerance.annotation.TsfFaultTolerance;
import org.springframework.cloud.tsf.faulttolerance.util.TsfFaultToleranceUtil;

@Aspect
public class TsfFaultToleranceAspect {

    @Around("@annotation(tsfFaultTolerance)")
    public Object around(ProceedingJoinPoint joinPoint, TsfFaultTolerance tsfFaultTolerance) throws Throwable {
        // The fallback is invoked reflectively on the same target with the original arguments, so
        // its parameter list must accept those arguments.
        return TsfFaultToleranceUtil.execute(tsfFaultTolerance, ((MethodSignature) joinPoint.getSignature()).getMethod(),
                method -> joinPoint.proceed(), fallback -> fallback.invoke(joinPoint.getTarget(), joinPoint.getArgs()));
    }
}
