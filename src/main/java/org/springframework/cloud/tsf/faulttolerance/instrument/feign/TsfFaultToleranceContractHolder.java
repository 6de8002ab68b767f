/*
 * Feign Contract that passes every target interface to the wrapped contract and returns its parsed
 * method metadata unchanged, so all parsing and validation stay with the delegate.
 */
package org.springframework.cloud.tsf.faulttolerance.instrument.feign;

import java.util.List;

import feign.Contract;
import feign.MethodMetadata;

public class TsfFaultToleranceContractHolder implements Contract {

    private final Contract delegate;

    public TsfFaultToleranceContractHolder(Contract delegate) {
        this.delegate = delegate;
    }

    @Override
    public List<MethodMetadata> parseAndValidateMetadata(Class<?> targetType) {
        return delegate.parseAndValidateMetadata(targetType);
    }
}
