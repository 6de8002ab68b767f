/*
 * Per-thread record of the rule whose attempt is running, set around each attempt.
 */
package org.springframework.cloud.tsf.faulttolerance.common;

import org.springframework.cloud.tsf.faulttolerance.annotation.TsfFaultTolerance;

public class TsfFaultToleranceHolder {
    public static ThreadLocal<TsfFaultTolerance> TSF_FAULT_TOLERANCE_THREADLOCAL = new ThreadLocal<>();
}
