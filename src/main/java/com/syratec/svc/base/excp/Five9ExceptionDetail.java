/*
 * Error body returned by the mappers: a timestamp, an optional source, a numeric error code, a
 * message and a string-to-string context map. It is serialized with Jackson so that null or empty
 * fields are omitted. It can be built from parts or from an F9RuntimeException, whose id, message
 * and context are copied in, with Map values in the context rendered as JSON text. Setters return
 * the instance so calls can be chained, and toJSONString renders the object on its own.
 */
package com.syratec.svc.base.excp;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.svc.base.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Holds response body which is returned for all type of HTTP error.
 *
 */

@JsonSerialize(include= JsonSerialize.Inclusion.NON_EMPTY)
@XmlRootElement
public class Five9ExceptionDetail {

    private long timestamp;

    private String source;

    /**
     * -1 marks an unset code.
     */
    private long errorCode = -1;

    private String message;

    private Map<String,String> context;

    /**
     * Every constructor ends with a positive timestamp: this one uses the current time, and the
     * others go through setTimestamp.
     */
    public Five9ExceptionDetail() {
        this.setTimestamp(System.currentTimeMillis());
    }

    public Five9ExceptionDetail( long errorCode, String message) {
        this();
        this.setErrorCode(errorCode);
        this.setMessage(message);
    }

    /**
     * Passing 0 or a negative timestamp here also yields the current time.
     */
    public Five9ExceptionDetail ( long timestamp, String source, long errorCode, String message, Map<String,String> context ) {
        this.setTimestamp(timestamp);
        this.setSource(source);
        this.setErrorCode(errorCode);
        this.setMessage(message);
        this.setContext(context);
    }

    public Five9ExceptionDetail ( F9RuntimeException ex) {
        this ();
        // A null exception still gives a usable body, with code 500 and no message.
        if(ex == null) {
            this.setErrorCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            return;
        }
        // Only -1 counts as unset: id 404 stays 404 and id -1 becomes 500, while 0 is kept as 0.
        this.setErrorCode ( ex.getId() != -1 ? ex.getId() : Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        this.setMessage(ex.getMessage());
        Map <String, ?> ctx = ex.getContext();
        if ( ctx == null ) {
            return;
        }
        // Entries with null values are dropped. Map values become JSON text through
        // Utils.toJSONString, and all other values take their String.valueOf form, so a value of
        // 42 becomes "42".
        for ( Map.Entry<String,?> entry: ctx.entrySet()) {
            if ( entry == null) continue;
            if (entry.getValue () != null) {
                Object o = entry.getValue();
                if ( o instanceof Map ) {
                    this.addContext(entry.getKey(), Utils.toJSONString(o));
                } else {
                    this.addContext(entry.getKey(), String.valueOf(o));
                }
            }
        }
    }

    public String getMessage() {
        return message;
    }

    public Five9ExceptionDetail setMessage(String message) {
        this.message = message;
        return this;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public Five9ExceptionDetail setErrorCode(long errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Five9ExceptionDetail setTimestamp(long timestamp) {
        // Zero or negative values are replaced by the current time.
        this.timestamp = timestamp > 0 ? timestamp : System.currentTimeMillis();
        return this;
    }

    public String getSource() {
        return source;
    }

    public Five9ExceptionDetail setSource(String source) {
        this.source = source;
        return this;
    }

    public Map<String, String> getContext() {
        return context;
    }

    public Five9ExceptionDetail setContext(Map<String, String> context) {
        this.context = context;
        return this;
    }

    /**
     * Null keys are ignored, the map is created on first use, and a repeated key overwrites the
     * earlier value.
     */
    public void addContext(String key, String value) {
        if ( key == null) return;
        if ( this.context == null ) {
            this.context = new HashMap<String,String>();
        }
        this.context.put(key, value);
    }

    /**
     * Returns JSON representation
     *
     * @return String JSON object
     */
    public String toJSONString() {
       return this.toJSONString(false);
    }

    /**
     * Returns JSON representation
     * @param prettyPrint whether to indent the output
     *
     * @return String JSON object
     */
    public String toJSONString(boolean prettyPrint) {
        ObjectMapper mapper =  new ObjectMapper();
        mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
        mapper.configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);
        try {
            // Uses the same Jackson settings as F9RuntimeExceptionMapper, so null map values are
            // dropped.
            return prettyPrint ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this):mapper.writeValueAsString(this);
        } catch (IOException e) {
            // On a serialization failure, the default Object.toString form is returned, since this
            // class does not override toString.
            return this.toString();
        }
    }
}
