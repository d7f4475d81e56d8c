/*
 * Holds an array of Five9ExceptionDetail objects. The array reference is stored and returned as
 * given, without copying.
 */
package com.syratec.svc.base.excp;

public class Five9ExceptionDetailWrapper {
    private Five9ExceptionDetail [] exceptions;

    public Five9ExceptionDetailWrapper(){

    }

    public Five9ExceptionDetailWrapper(Five9ExceptionDetail [] exceptions) {
        this.exceptions = exceptions;
    }

    public Five9ExceptionDetail[] getExceptions() {
        return exceptions;
    }

    public void setExceptions(Five9ExceptionDetail [] exceptions) {
        this.exceptions = exceptions;
    }
    
    /**
     * Returns false for both a null array and an empty one.
     */
    public boolean hasData(){
    	return exceptions != null && exceptions.length > 0;
    }
}
