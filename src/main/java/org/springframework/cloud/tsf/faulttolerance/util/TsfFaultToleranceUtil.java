package org.springframework.cloud.tsf.faulttolerance.util;

public class TsfFaultToleranceUtil {

}
