/*
 * FORKING runs parallel attempts, FAIL_OVER retries, and FAIL_FAST makes one attempt.
 */
package org.springframework.cloud.tsf.faulttolerance.model;

public enum  TsfFaultToleranceStragety {
    FAIL_FAST,
    FAIL_OVER,
    FORKING
}
