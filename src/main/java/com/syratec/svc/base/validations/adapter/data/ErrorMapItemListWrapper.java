/*
 * JAXB root element that holds a list of ErrorMapItem entries, each pairing a key with its
 * validation messages.
 */
package com.syratec.svc.base.validations.adapter.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class is a wrapper for a list of ErrorMapItem items.
 */
@XmlRootElement
public class ErrorMapItemListWrapper {
    /**
     * Starts as an empty list, so the getter returns a usable list unless the setter is given
     * null.
     */
    private List<ErrorMapItem> errorMapItems = new ArrayList<ErrorMapItem>();

    public ErrorMapItemListWrapper() {
        super();
    }

    public List<ErrorMapItem> getErrorMapItems() {
        return errorMapItems;
    }

    public void setErrorMapItems(List<ErrorMapItem> errorMapItems) {
        this.errorMapItems = errorMapItems;
    }
}
