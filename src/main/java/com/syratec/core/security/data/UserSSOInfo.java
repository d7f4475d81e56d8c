/*
 * Holds a user name and software name pair, with a flag telling whether the software name is one
 * of a fixed set of third-party application names. The flag is recomputed in the constructor and
 * in setSoftwareName, so it follows the current software name; setUserName leaves it alone.
 * Equality and hash code use only the two names, never the flag.
 */
package com.syratec.core.security.data;

import com.syratec.svc.base.util.Utils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class UserSSOInfo implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Filled once in the static block below and only read afterwards, holding a single name.
     */
    private static final Set<String> THIRD_PARTY_APP_NAMES_SET;
    
    static {
        THIRD_PARTY_APP_NAMES_SET = new HashSet<String>();
        THIRD_PARTY_APP_NAMES_SET.add("thirdPartyDashboard");
    }
    
    private String userName;
    private String softwareName;
    /**
     * False after the no-argument constructor until setSoftwareName is called.
     */
    private boolean isThirdPartyApp;
    
    public UserSSOInfo() {
    }
    
    public UserSSOInfo(String userName, String softwareName) {
        this.userName = userName;
        this.softwareName = softwareName;
        this.isThirdPartyApp = isThirdPartyApp(softwareName);
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    public void setSoftwareName(String softwareName) {
        this.softwareName = softwareName;
        this.isThirdPartyApp = isThirdPartyApp(softwareName);
    }
    
    public String getUserName() {
        return userName;
    }
    
    public String getSoftwareName() {
        return softwareName;
    }
    
    public boolean isThirdPartyApp() {
        return this.isThirdPartyApp;
    }
    
    /**
     * Depends only on userName; softwareName plays no part.
     */
    public boolean userExists() {
        return Utils.isNotBlank(userName);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null names hash to 0, which matches equals treating two nulls as equal.
        result = prime * result + ((softwareName == null) ? 0 : softwareName.hashCode());
        result = prime * result + ((userName == null) ? 0 : userName.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        UserSSOInfo other = (UserSSOInfo) obj;
        if (softwareName == null && other.softwareName != null) {
            return false;
        }
        if (userName == null && other.userName != null) {
            return false;
        }
        return Objects.equals(softwareName, other.softwareName) && Objects.equals(userName, other.userName);
    }
    
    /**
     * Lookups are exact and case-sensitive; a null name gives false because HashSet accepts null
     * in contains.
     */
    private static final boolean isThirdPartyApp(String softwareName) {
        return THIRD_PARTY_APP_NAMES_SET.contains(softwareName);
    }
}
