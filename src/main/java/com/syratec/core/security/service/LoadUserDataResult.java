/*
 * Mutable holder pairing loaded UserData with a fastReturn flag; they start as null and false
 * until their setters run.
 */
package com.syratec.core.security.service;

public class LoadUserDataResult{
    private UserData userData;
    private boolean fastReturn;

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public boolean isFastReturn() {
        return fastReturn;
    }

    public void setFastReturn(boolean fastReturn) {
        this.fastReturn = fastReturn;
    }
}
