/*
 * Runs one domain's UsersApi calls synchronously and turns any failure into a plain Exception
 * after logging it. Each public call hands a Call supplier to doRequest, which executes it and
 * returns the response body. getErrorString reads the error body for the log.
 */
package com.syratec.svc.base.acl.impl;

import com.syratec.services.acl.api.rest.retrofit2.UsersApi;
import com.syratec.services.acl.api.rest.retrofit2.model.PermissionsRefList;
import com.syratec.svc.base.acl.interfaces.IAclServiceInvoker;

import java.io.IOException;
import java.util.function.Supplier;

import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import retrofit2.Call;
import retrofit2.Response;

public class AclServiceInvoker implements IAclServiceInvoker {
    private static final Logger LOG = LogManager.getLogger(AclServiceInvoker.class);
    private final UsersApi client;
    private final String domainId;

    /**
     * The constructor is package-private, so callers outside this package get instances through
     * AclServiceInvokerFactory.
     */
    AclServiceInvoker(String domainId, UsersApi client) {
        this.client = client;
        this.domainId = domainId;
    }

    @Override
    public PermissionsRefList listCurrentUserPermissions() throws Exception{
        return doRequest(() -> client.listCurrentUserPermissions(domainId), "sendMessage");
    }

    /**
     * The supplier is invoked inside the try, so an error while building the Call is logged and
     * rethrown just like an execution error.
     */
    private <T> T doRequest(Supplier<Call<T>> supplier, String requestName) throws Exception {
        Response<T> response;
        try {
            response = supplier.get().execute();
        } catch (Exception e) {
            LOG.error("Request [{}] failed {}", requestName, e, e.getLocalizedMessage());
            throw new Exception();
        }
        // isSuccessful is true only for status codes 200 to 299, so a 403, for example, is logged
        // with its error body and then thrown.
        if (response.isSuccessful()) {
            return response.body();
        } else {
            LOG.error("ACL Proxy request failed with status code {}: {}", response.code(), getErrorString(response.errorBody()));
            throw new Exception();
        }
    }

    /**
     * Returns an empty string both when there is no error body and when reading it fails, so
     * building the log message never throws.
     */
    private String getErrorString(ResponseBody errorBody) {
        if (errorBody == null) {
            return "";
        }
        try {
            return errorBody.string();
        } catch (IOException e) {
            LOG.error("Can't parse error body", e);
            return "";
        }
    }
}
