/*
 * Turns a WebSocketMessage into JSON for the org.codehaus Jackson mapper. serialize writes one
 * object that holds a nested context object of nine fields and then the message payload.
 * serializeEventContext builds a similar text for an EventContext by hand with a StringBuilder and
 * needs no generator. serialize does not call it.
 */
package com.syratec.svc.base.websocket.serailize;

import com.syratec.svc.base.context.EventContext;
import com.syratec.svc.base.websocket.WebSocketMessage;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class WebsocketMessageSerializer extends JsonSerializer<WebSocketMessage> {

    @Override
    public void serialize(WebSocketMessage value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {

        // The context is read once and then used for every field with no null check, so this
        // method expects a message whose context is set.
        EventContext context = value.getContext();

        // The output has the shape
        // {"context":{"eventId":"e1",...,"broadCast":false},"payLoad":...}. Each writeStartObject
        // is closed by a writeEndObject in reverse order, and the inner object must be closed
        // before payLoad is written.
        jgen.writeStartObject();

        jgen.writeFieldName("context");
        jgen.writeStartObject();

        // writeStringField writes a JSON null for a null string, so an unset id shows up as null
        // and is not left out.
        jgen.writeStringField("eventId", context.getEventId());
        jgen.writeStringField("eventReason", context.getEventReason());
        jgen.writeStringField("messageId", context.getMessageId());
        jgen.writeStringField("userId", context.getUserId());
        jgen.writeStringField("correlationId", context.getCorrelationId());
        jgen.writeStringField("userName", context.getUserName());
        jgen.writeNumberField("timeStamp", context.getTimeStamp());
        jgen.writeStringField("tenantId", context.getTenantId());
        jgen.writeBooleanField("broadCast", context.isBroadCast());

        jgen.writeEndObject();

        // writeObjectField serializes the payload by its runtime type through the generator's
        // codec, so the payload's own serializers decide its shape.
        jgen.writeObjectField("payLoad", value.getPayLoad());
        jgen.writeEndObject();
    }

    public String serializeEventContext(EventContext context) {
        // The prefix is added only when the context is non-null. A null context returns the bare
        // text null with no prefix.
        StringBuilder builder = new StringBuilder("\"context : \"");

        if (context != null) {
            // Each string field follows the same pattern: a set value is wrapped in double quotes
            // as it is, and a null becomes unquoted null. For an eventId of e1 this appends
            // {"eventId": "e1".
            builder.append("{\"eventId\": ");
            if (context.getEventId() != null) {
                builder.append("\"").append(context.getEventId());
                builder.append("\"");
            } else {
                builder.append("null");
            }

            builder.append(",\"eventReason\": ");
            if (context.getEventReason() != null) {
                builder.append("\"").append(context.getEventReason());
                builder.append("\"");
            } else {
                builder.append("null");
            }

            builder.append(",\"messageId\": ");
            if (context.getMessageId() != null) {
                builder.append("\"").append(context.getMessageId());
                builder.append("\"");
            } else {
                builder.append("null");
            }

            builder.append(",\"userId\": ");
            if (context.getUserId() != null) {
                builder.append("\"").append(context.getUserId());
                builder.append("\"");
            } else {
                builder.append("null");
            }

            builder.append(",\"correlationId\": ");
            if (context.getCorrelationId() != null) {
                builder.append("\"").append(context.getCorrelationId());
                builder.append("\"");
            } else {
                builder.append("null");
            }

            builder.append(",\"userName\": ");
            if (context.getUserName() != null) {
                builder.append("\"").append(context.getUserName());
                builder.append("\"");
            } else {
                builder.append("null");
            }

            // timeStamp and broadCast are appended with no null check; StringBuilder turns a null
            // reference into the text null. A set tenantId is quoted, a null one is bare null.
            builder.append(",\"timeStamp\": ");
            builder.append(context.getTimeStamp());

            builder.append(",\"tenantId\": ");
            builder.append(context.getTenantId() != null ? "\"" + context.getTenantId() + "\"" : "null");

            builder.append(",\"broadCast\": ");
            builder.append(context.isBroadCast());
            // Closes the object opened with the eventId field. The leading prefix stays outside
            // these braces.
            builder.append("}");

            return builder.toString();
        }

        return "null";
    }

}
