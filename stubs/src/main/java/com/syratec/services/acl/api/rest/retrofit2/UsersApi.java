/*
 * Stand-in for the in-house ACL service client library (com.syratec.services.acl), which was never
 * shipped with these parts: the Retrofit interface of the ACL users API, relative to the ACL
 * proxy base URL.
 */
package com.syratec.services.acl.api.rest.retrofit2;

import com.syratec.services.acl.api.rest.retrofit2.model.PermissionsRefList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface UsersApi {

    /**
     * The permissions of the user whose token the request carries, in the domain.
     */
    @GET("domains/{domainId}/users/current/permissions")
    Call<PermissionsRefList> listCurrentUserPermissions(@Path("domainId") String domainId);
}
