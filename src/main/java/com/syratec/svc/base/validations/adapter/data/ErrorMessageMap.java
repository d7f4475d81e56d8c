/*
 * JAXB root element carrying a list of ErrorMapItem entries; unlike the list wrapper, the list
 * stays null until it is set.
 */
package com.syratec.svc.base.validations.adapter.data;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ErrorMessageMap {
    private List<ErrorMapItem> errorMapItems;

    public List<ErrorMapItem> getErrorMapItems() {
        return errorMapItems;
    }

    public void setErrorMapItems(List<ErrorMapItem> errorMapItems) {
        this.errorMapItems = errorMapItems;
    }
}
