package com.syratec.svc.tools.codegen.data;

import com.syratec.svc.base.annotations.ContentType;
import com.syratec.svc.base.annotations.HTTPMethod;

/**
 * REST part of a service or operation for code generation: the path and, for an operation, its
 * HTTP method and the content types it consumes and produces (from @REST).
 */
public class RestDefinition {
    private String path;
    private HTTPMethod method;
    private ContentType consumes;
    private ContentType produces;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public HTTPMethod getMethod() {
        return method;
    }

    public void setMethod(HTTPMethod method) {
        this.method = method;
    }

    public ContentType getConsumes() {
        return consumes;
    }

    public void setConsumes(ContentType consumes) {
        this.consumes = consumes;
    }

    public ContentType getProduces() {
        return produces;
    }

    public void setProduces(ContentType produces) {
        this.produces = produces;
    }
}
