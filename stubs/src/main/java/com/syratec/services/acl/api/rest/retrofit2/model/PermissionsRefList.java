/*
 * Stand-in for the in-house ACL service client library (com.syratec.services.acl), which was never
 * shipped with these parts: the permissions of a user, sent as a JSON array of permission names.
 */
package com.syratec.services.acl.api.rest.retrofit2.model;

import java.util.ArrayList;

public class PermissionsRefList extends ArrayList<String> {
}
