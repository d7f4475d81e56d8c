/*
 * Adds to the base invocation data the target service implementation and interface, an optional
 * callback, async and one-way flags, and the expected return type as a string. The two flags are
 * stored separately and nothing here makes them depend on each other.
 */
package com.syratec.svc.base.context;

import com.syratec.svc.base.interfaces.ICallback;

public class ServiceContext extends AbstractInvocationContext {

    private String serviceImplId;

    private String serviceInterfaceName;

    private ICallback callback;

    private boolean isAsync;

    private boolean oneWay;

    /**
     * Defaults to "void" until a caller sets another return type.
     */
    private String returnType = "void";

    public String getServiceImplId() {

        return serviceImplId;
    }

    public void setServiceImplId(String serviceImplId) {

        this.serviceImplId = serviceImplId;
    }

    public String getServiceInterfaceName() {

        return serviceInterfaceName;
    }

    public void setServiceInterfaceName(String serviceInterfaceName) {

        this.serviceInterfaceName = serviceInterfaceName;
    }

    public boolean isAsync() {

        return isAsync;
    }

    public void setAsync(boolean isAsync) {

        this.isAsync = isAsync;
    }

    public boolean isOneWay() {

        return oneWay;
    }

    public void setOneWay(boolean oneWay) {

        this.oneWay = oneWay;
    }

    public ICallback getCallback() {

        return callback;
    }

    public void setCallback(ICallback callback) {

        this.callback = callback;
    }

    public String getReturnType() {

        return returnType;
    }

    public void setReturnType(String returnType) {

        this.returnType = returnType;
    }

}
