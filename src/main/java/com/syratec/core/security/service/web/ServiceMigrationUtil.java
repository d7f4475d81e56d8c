/*
 * Builds the error that SessionInjectionFilter sends when the request's farm is not managed here.
 * Both methods create an F9RuntimeException with code 5001 from F9ExceptionCodes and attach as
 * context whichever of the session's API, UI and stream route keys are non-null. One returns the
 * exception itself; the other wraps it in an exception detail placed in a map for JSON
 * serialization.
 */
package com.syratec.core.security.service.web;

import com.syratec.core.app.Session;
import com.syratec.core.excp.F9ExceptionCodes;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.svc.base.excp.Five9ExceptionDetail;

import java.util.HashMap;
import java.util.Map;

public class ServiceMigrationUtil {


    /**
     * Returns a new single-entry map, so serializing it yields one top-level field holding the
     * detail. A null session yields a detail with no route-key context.
     */
    public static Map<String, Five9ExceptionDetail> getServiceMigratedFive9ExceptionDetailMap(Session session) {
        Map<String, Five9ExceptionDetail> map = new HashMap<>();
        Five9ExceptionDetail exp = new Five9ExceptionDetail(F9ExceptionCodes.f9RuntimeException(5001L));
        if (session != null) {
            if (session.getApiRouteKey() != null) {
                exp.addContext("apiRouteKey", session.getApiRouteKey());
            }

            if (session.getUiRouteKey() != null) {
                exp.addContext("uiRouteKey", session.getUiRouteKey());
            }

            if (session.getStreamRouteKey() != null) {
                exp.addContext("streamRouteKey", session.getStreamRouteKey());
            }
        }

        map.put("five9ExceptionDetail", exp);
        return map;
    }

    /**
     * Uses the same context rules as the map variant and returns the exception without throwing
     * it, leaving that to the caller.
     */
    public static F9RuntimeException getServiceMigratedFive9Exception(Session session) {
        F9RuntimeException exp = F9ExceptionCodes.f9RuntimeException(5001L);
        if (session != null) {
            if (session.getApiRouteKey() != null) {
                exp.addContext("apiRouteKey", session.getApiRouteKey());
            }

            if (session.getUiRouteKey() != null) {
                exp.addContext("uiRouteKey", session.getUiRouteKey());
            }

            if (session.getStreamRouteKey() != null) {
                exp.addContext("streamRouteKey", session.getStreamRouteKey());
            }
        }

        return exp;
    }
}
