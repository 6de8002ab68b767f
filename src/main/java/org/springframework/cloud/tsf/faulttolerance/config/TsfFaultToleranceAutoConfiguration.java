/*
 * Imported by EnableTsfFaultTolerance, it only pulls in the filter configuration and is
 * refresh-scoped.
 */
package org.springframework.cloud.tsf.faulttolerance.config;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@Configuration
@RefreshScope
@ImportAutoConfiguration({
        TsfFaultToleranceFilterAutoConfiguration.class
})
public class TsfFaultToleranceAutoConfiguration {
   
}
