/*
 * Unchecked exception carrying a numeric id and an optional string-keyed context map alongside the
 * message. Constructors chain so the id defaults to -1, or to 500 when only a cause is given, and
 * the setters return this for chaining. Jackson serialisation skips cause, stack trace and
 * suppressed exceptions.
 */
package com.syratec.core.excp;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({ "cause", "stackTrace", "suppressed" })
public class F9RuntimeException extends RuntimeException 
{
    private static final long    serialVersionUID 	= 1L;

    // Matches F9ExceptionCodes.INTERNAL_ERROR; every constructor without an id argument except the
    // cause-only one keeps it.
    private long                 id                 = -1L; // default value
    private Map<String, ?> 		 context;


    public F9RuntimeException()                      	    
    {
    	super();
    	// After this, getCause returns null and a later initCause throws IllegalStateException.
    	initCause(null); // Disallow subsequent initCause
    }

    public F9RuntimeException(String reasonText)                
    {
    	super(reasonText);
    	initCause(null); // Disallow subsequent initCause
    }

    public F9RuntimeException(Throwable cause)                
    {
    	super(cause);
    	this.id = F9ExceptionCodes.INTERNAL_SERVER_ERROR; // default value
    }

    public F9RuntimeException(String msg, Throwable cause)                      
    {
    	super(msg, cause);
    }


    public F9RuntimeException(long id, String text)               
    {
    	this(text);
    	this.id = id;
    }


    public F9RuntimeException(long id, String text, Map<String, ?> context)               
    {
    	this(text);
    	this.id = id;
    	// The map is stored as given, not copied, so addContext later writes into the caller's
    	// map.
    	this.context = context;
    }


    public F9RuntimeException(long id, Throwable cause)             
    {
    	// this(cause) first sets the id to 500; the next line replaces it with the given id.
    	this(cause);
    	this.id = id;
    }

    public F9RuntimeException(long id, String msg, Throwable cause)  
    {
    	this(msg, cause);
    	this.id = id;
    }

    public long getId() 
    {
        return id;
    }

    public F9RuntimeException setId(long id) 
    {
        this.id = id; 
        return this;
    }

    public Map<String, ?> getContext() 
    {
        return context;
    }

    public F9RuntimeException setContext(Map<String, Object> context)
    {
        this.context = context;
        return this;
    }


    @SuppressWarnings("unchecked")
    public F9RuntimeException addContext(String key, Object value) 
    {
        // A HashMap is created on the first add; a repeated key replaces the earlier value.
        if (this.context == null) 
        {
        	context = new HashMap<>();
        }
        ((Map<String, Object>) this.context).put(key, value);
        return this;
    }

    public String toString() 
    {
        // Example: id 2002, message "Object cannot be found" and no context give
        // F9RuntimeException[id:2002 msg:Object cannot be found].
        final StringBuilder buf = new StringBuilder("F9RuntimeException[");

        buf.append("id:").append(id);
        if (getMessage() != null)
        {
        	buf.append(" msg:").append(getMessage());
        }

    	if ((context != null) && !context.isEmpty()) 
    	{
    		buf.append(" context:").append(this.context);
    	}

        buf.append("]");
        return buf.toString();
    }
}
