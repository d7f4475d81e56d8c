/*
 * Holds the operation name, input parameters and protocol that describe one invocation; subclasses
 * add their own details. The setters store the given array reference as is.
 */
package com.syratec.svc.base.context;

import com.syratec.svc.base.interfaces.IInvocationContext;
import com.syratec.svc.base.protocol.ProtocolEnum;

public abstract class AbstractInvocationContext implements IInvocationContext {

    private String operationName;

    private Object[] inputParams;

    private ProtocolEnum protocol;

    public ProtocolEnum getProtocol() {

        return protocol;
    }

    public void setProtocolEnum(ProtocolEnum protocol) {

        this.protocol = protocol;
    }

    public String getOperationName() {

        return operationName;
    }

    public void setOperationName(String operationName) {

        this.operationName = operationName;
    }

    public Object[] getInputParams() {

        return inputParams;
    }

    public void setInputParams(Object[] inputParams) {

        this.inputParams = inputParams;
    }
}
