/*
 * Strips personal data out of JSON messages that have a header and a body.
 * maskSensitiveData(String) reads header.msgType and passes the text to the overload that picks
 * which body fields to drop for that type. maskFields then rebuilds the message from header and
 * body alone. File uploads keep their entries but lose their file names. A parse failure replaces
 * the whole text with MASK_MESSAGE, while an unrecognised message type passes the text through
 * unchanged.
 */
package com.syratec.svc.common;

import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static Utils class for masking GDPR sensitive data.
 *
 */
public class PrivacyUtils {

    /**
     * Not used by the masking below; it is only handed out through getMaskString.
     */
    private static final String MASK_STRING = "******";
    private final static Logger LOG = LogManager.getLogger(PrivacyUtils.class);
    /**
     * Returned in place of the whole message whenever it cannot be parsed into the expected
     * header/body shape, so none of the original text comes back.
     */
    private final static String MASK_MESSAGE = "Not able to identify message. Mask the whole message";

    private PrivacyUtils() {
    }

    /**
     * Removes origFileName and diskFileName from every entry of body.fileUploads in place and
     * returns that same array. It returns null when the key is absent or not an array.
     * getJSONObject throws JSONException if an entry is not an object, and maskFields turns that
     * into MASK_MESSAGE.
     */
    private static JSONArray maskFileUploads(JSONObject body) {
        JSONArray fileUploads = body.optJSONArray("fileUploads");
        if (fileUploads == null) {
            return null;
        }

        for (int i = 0; i < fileUploads.length(); i++) {
            JSONObject file = fileUploads.getJSONObject(i);
            file.remove("origFileName");
            file.remove("diskFileName");
        }
        body.put("fileUploads", fileUploads);
        return fileUploads;
    }

    /**
     * Deletes each listed key from body, except fileUploads, which is scrubbed rather than
     * dropped. The result holds only header and body, so other top-level keys vanish:
     * {"header":{..},"body":{"content":"x","id":1},"extra":2} with fields [content] gives
     * {"header":{..},"body":{"id":1}}. It never returns null.
     */
    private static String maskFields(List<String> fields, String message) {
        String maskedMessageString = null;
        try {
            JSONObject msg = new JSONObject(message);

            JSONObject header = msg.getJSONObject("header");
            JSONObject body = msg.getJSONObject("body");

            JSONObject maskedMessage = new JSONObject();
            for (String field : fields) {
                if ("fileUploads".equals(field)) {
                    JSONArray maskedFileUploads = maskFileUploads(body);
                    if (maskedFileUploads != null) {
                        body.put(field, maskedFileUploads);
                    }
                } else {
                    body.remove(field);
                }
            }
            maskedMessage.put("header", header);
            maskedMessage.put("body", body);
            maskedMessageString = maskedMessage.toString();
        } catch (JSONException ex) {
            LOG.error("Not able to identify message: ", ex);
            maskedMessageString = MASK_MESSAGE;
        }
        return maskedMessageString;
    }

    /**
     * Appends the common agent-message fields to the caller's list, so for type 1759 the list ends
     * up with customFields and author followed by these seven.
     */
    private static String handleAgentMsgItem(List<String> fields, String message) {
        fields.add("replyMsg");
        fields.add("bccAddresses");
        fields.add("toAddresses");
        fields.add("ccAddresses");
        fields.add("title");
        fields.add("subject");
        fields.add("fileUploads");

        return maskFields(fields, message);
    }

    /**
     * Chooses the keys to remove by message type; the same list is passed down and may be grown by
     * handleAgentMsgItem before maskFields uses it.
     */
    public static String maskSensitiveData(int msgType, String message) {
        String maskedMessageString = null;
        List<String> fields = new LinkedList<>();

        switch (msgType) {
            case 1121:
            case 1123:
                maskedMessageString = handleAgentMsgItem(fields, message);
                break;
            case 1759:
                fields.add("customFields");
                fields.add("author");
                maskedMessageString = handleAgentMsgItem(fields, message);
                break;
            case 17001:
                fields.add("customFields");
                fields.add("author");
                maskedMessageString = maskFields(fields, message);
                break;
            case 17002:
            case 17003:
            case 17004:
            case 17005:
                fields.add("content");
                fields.add("displayName");
                maskedMessageString = maskFields(fields, message);
                break;
            case 18001:
                fields.add("content");
                maskedMessageString = maskFields(fields, message);
                break;
            // Unknown types leave the result null, so the final line returns the original message
            // unmasked.
            default:
                break;
        }
        return maskedMessageString != null ? maskedMessageString : message;
    }

    /**
     * A message without a header gets MASK_MESSAGE. A header with no integer msgType makes getInt
     * throw, which also ends in MASK_MESSAGE.
     */
    public static String maskSensitiveData(String message) {
        String maskedMessageString = null;
        try {
            JSONObject msg = new JSONObject(message);
            if (msg.has("header")) {
                JSONObject header = msg.getJSONObject("header");
                int msgType = header.getInt("msgType");
                maskedMessageString = maskSensitiveData(msgType, message);
            } else {
                maskedMessageString = MASK_MESSAGE;
            }
        } catch (JSONException ex) {
            LOG.error("Not able to identify message: ", ex);
            maskedMessageString = MASK_MESSAGE;
        }
        return maskedMessageString != null ? maskedMessageString : message;
    }

    public static String getMaskString() {
        return MASK_STRING;
    }

}
