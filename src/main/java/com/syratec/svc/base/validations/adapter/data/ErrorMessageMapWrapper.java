/*
 * Carries a map from a key to its validation messages for XML binding. The class-level
 * XmlJavaTypeAdapter names ErrorMessageMapAdapter to handle this type when it is bound, and
 * XmlSeeAlso adds ErrorMessageMap, ErrorMapItem and ValidationErrorMessage to the JAXB context.
 */
package com.syratec.svc.base.validations.adapter.data;

import com.syratec.svc.base.validations.adapter.ErrorMessageMapAdapter;
import com.syratec.svc.base.validations.data.ValidationErrorMessage;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement()
@XmlSeeAlso({ErrorMessageMap.class, ErrorMapItem.class, ValidationErrorMessage.class})
@XmlJavaTypeAdapter(ErrorMessageMapAdapter.class)
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorMessageMapWrapper {
    // Same shape as the map ValidationErrorMessageMapBuilder returns: a property path or class
    // name, then the messages for it.
    private Map<String, List<ValidationErrorMessage>> errorMessageMap;

    /**
     * @return the errorMessageMap
     */
    public Map<String, List<ValidationErrorMessage>> getErrorMessageMap() {
        return errorMessageMap;
    }

    /**
     * @param errorMessageMap the errorMessageMap to set
     */
    public void setErrorMessageMap(Map<String, List<ValidationErrorMessage>> errorMessageMap) {
        this.errorMessageMap = errorMessageMap;
    }
}
