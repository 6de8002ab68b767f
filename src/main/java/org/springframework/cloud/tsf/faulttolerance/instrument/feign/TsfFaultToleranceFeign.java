/*
 * Creates a Feign builder preset with the given invocation handler factory and a contract that
 * wraps Feign's default contract, so clients are described with Feign's own annotations such as
 * @RequestLine.
 */
package org.springframework.cloud.tsf.faulttolerance.instrument.feign;

import feign.Contract;
import feign.Feign;

public class TsfFaultToleranceFeign {

    public static Builder builder(TsfInvocationHandlerFactory factory) {
        Builder builder = new Builder();
        builder.invocationHandlerFactory(factory)
                .contract(new TsfFaultToleranceContractHolder(new Contract.Default()));
        return builder;
    }

    public static class Builder extends Feign.Builder {
    }
}
