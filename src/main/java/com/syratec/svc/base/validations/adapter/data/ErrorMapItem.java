package com.syratec.svc.base.validations.adapter.data;

import com.syratec.svc.base.validations.data.ValidationErrorMessage;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB bean for one key and its list of validation messages. The public no-argument constructor
 * lets JAXB create it while reading XML.
 */
@XmlRootElement
public class ErrorMapItem {
    private String key;
    private List<ValidationErrorMessage> errorMessages;

    public ErrorMapItem() {
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the errorMessages
     */
    public List<ValidationErrorMessage> getErrorMessages() {
        return errorMessages;
    }

    /**
     * @param errorMessages the errorMessages to set
     */
    public void setErrorMessages(List<ValidationErrorMessage> errorMessages) {
        this.errorMessages = errorMessages;
    }
}
