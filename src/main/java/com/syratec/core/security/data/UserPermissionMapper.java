/*
 * Finds a permission by its text name in a lookup table built once from every PermissionEnum
 * value, then asks that value whether the UserPermission grants it.
 */
package com.syratec.core.security.data;

import com.syratec.core.excp.F9RuntimeException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UserPermissionMapper {
    private static final Map<String, PermissionEnum> map;
    static
    {
        Map<String, PermissionEnum> m = new HashMap<>();
        for( PermissionEnum p : PermissionEnum.values() )
        {
            // If two values share a text, the one later in values() order replaces the earlier.
            m.put( p.getText(), p );
        }
        map = Collections.unmodifiableMap(m);
    }

    public static boolean isPermissionSet(String permissionText, UserPermission permission )
    {
        if( permission != null && permissionText != null )
        {
            PermissionEnum perm = map.get( permissionText );
            // An unknown name throws instead of returning false.
            if( perm == null )
            {
                throw new F9RuntimeException( "Permission is NOT added as a known Permission in UserPermissionMapper. permissionText: " + permissionText );
            }
            return perm.isGranted( permission );
        }
        return false;
    }
}
