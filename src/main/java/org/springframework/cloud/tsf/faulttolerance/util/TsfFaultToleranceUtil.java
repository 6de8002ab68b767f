/*
 * Runs a call under a TsfFaultTolerance rule. execute makes parallel attempts under FORKING and
 * sequential attempts otherwise, then calls a reflected fallback if a counted failure remains.
 * Each attempt marks its thread with the rule through the shared ThreadLocal, so a nested execute
 * with an equal rule runs directly. Fallback lookups are cached per method, misses included.
 */
package org.springframework.cloud.tsf.faulttolerance.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.cloud.tsf.faulttolerance.annotation.TsfFaultTolerance;
import org.springframework.cloud.tsf.faulttolerance.common.FallbackMethod;
import org.springframework.cloud.tsf.faulttolerance.model.TsfFaultToleranceStragety;
import org.springframework.util.ReflectionUtils;

import static org.springframework.cloud.tsf.faulttolerance.common.TsfFaultToleranceHolder.TSF_FAULT_TOLERANCE_THREADLOCAL;

public class TsfFaultToleranceUtil {

    /**
     * Keyed by the annotated method alone, so only the first lookup's rule supplies the fallback
     * name.
     */
    private static final Map<Method, FallbackMethod> FALLBACK_METHODS = new ConcurrentHashMap<>();

    public interface Invocation {
        Object invoke(Method method) throws Throwable;
    }

    /**
     * A thread that already holds an equal annotation runs the call plainly: an outer layer applies the rules.
     */
    public static Object execute(TsfFaultTolerance rule, Method method, Invocation call, Invocation fallback)
            throws Throwable {
        if (rule.equals(TSF_FAULT_TOLERANCE_THREADLOCAL.get())) {
            return call.invoke(method);
        }
        try {
            return rule.strategy() == TsfFaultToleranceStragety.FORKING
                    ? fork(rule, method, call) : failOver(rule, method, call);
        } catch (Throwable failure) {
            Method fallbackMethod = getFallbackMethod(rule, method).getMethod();
            // The fallback runs only if a method was found and the failure counts under the rule;
            // otherwise the original failure propagates.
            if (fallbackMethod == null || !isFailure(rule, failure)) {
                throw failure;
            }
            try {
                return fallback.invoke(fallbackMethod);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
    }

    private static FallbackMethod getFallbackMethod(TsfFaultTolerance rule, Method method) {
        return FALLBACK_METHODS.computeIfAbsent(method, m -> {
            // Searches the declaring class and its superclasses for the named method with
            // identical parameter types.
            Method found = ReflectionUtils.findMethod(m.getDeclaringClass(), rule.fallbackMethod(), m.getParameterTypes());
            if (found == null) {
                return FallbackMethod.ABSENT;
            }
            ReflectionUtils.makeAccessible(found);
            return new FallbackMethod(found);
        });
    }

    private static Object failOver(TsfFaultTolerance rule, Method method, Invocation call) throws Throwable {
        // FAIL_OVER with maxAttempts 2 gives 3 attempts; FAIL_FAST, or a negative maxAttempts,
        // gives one.
        int attempts = rule.strategy() == TsfFaultToleranceStragety.FAIL_OVER ? 1 + rule.maxAttempts() : 1;
        for (int i = 1; ; i++) {
            try {
                return attempt(rule, method, call);
            } catch (Throwable failure) {
                // Stops on the last attempt or on an uncounted failure, such as an ignored
                // exception, rethrowing it unchanged.
                if (i >= attempts || !isFailure(rule, failure)) {
                    throw failure;
                }
            }
        }
    }

    private static Object fork(TsfFaultTolerance rule, Method method, Invocation call) throws Throwable {
        // A new pool per call; a parallelism below 1 makes newFixedThreadPool throw
        // IllegalArgumentException, and shutdownNow interrupts attempts left running.
        ExecutorService pool = Executors.newFixedThreadPool(rule.parallelism());
        Callable<Object> fork = () -> {
            try {
                return attempt(rule, method, call);
            } catch (Throwable failure) {
                throw new ExecutionException(failure);
            }
        };
        try {
            // invokeAny returns the first success; if every attempt fails it throws an
            // ExecutionException wrapping one Callable's ExecutionException.
            return pool.invokeAny(Collections.nCopies(rule.parallelism(), fork));
        } catch (ExecutionException e) {
            // Two getCause calls strip both wrappers to rethrow the attempt's own failure.
            throw e.getCause().getCause();
        } finally {
            pool.shutdownNow();
        }
    }

    private static Object attempt(TsfFaultTolerance rule, Method method, Invocation call) throws Throwable {
        // The marker set here lets a nested execute with an equal rule skip its own strategy.
        TSF_FAULT_TOLERANCE_THREADLOCAL.set(rule);
        try {
            return call.invoke(method);
        } finally {
            TSF_FAULT_TOLERANCE_THREADLOCAL.remove();
        }
    }

    private static boolean isFailure(TsfFaultTolerance rule, Throwable failure) {
        // Ignored types never count; with raisedExceptions empty every other failure counts,
        // otherwise only instances of a listed type do.
        return !isAny(failure, rule.ignoreExceptions())
                && (rule.raisedExceptions().length == 0 || isAny(failure, rule.raisedExceptions()));
    }

    private static boolean isAny(Throwable failure, Class<? extends Throwable>[] types) {
        return Arrays.stream(types).anyMatch(type -> type.isInstance(failure));
    }
}
