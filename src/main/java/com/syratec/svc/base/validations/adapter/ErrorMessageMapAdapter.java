/*
 * Converts between a map from key to validation error messages and a list of key-plus-messages
 * items, so JAXB can marshal the map as a plain list through XmlAdapter. marshal wraps each map
 * entry as an item, and unmarshal rebuilds a map from those items; the two directions are inverses
 * apart from ordering and duplicate keys.
 */
package com.syratec.svc.base.validations.adapter;

import com.syratec.svc.base.validations.adapter.data.ErrorMapItem;
import com.syratec.svc.base.validations.adapter.data.ErrorMapItemListWrapper;
import com.syratec.svc.base.validations.adapter.data.ErrorMessageMapWrapper;
import com.syratec.svc.base.validations.data.ValidationErrorMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ErrorMessageMapAdapter extends
        XmlAdapter<ErrorMapItemListWrapper, ErrorMessageMapWrapper> {

    public ErrorMapItemListWrapper marshal(
            ErrorMessageMapWrapper errorMessageMapWrapper) throws Exception {
        ErrorMapItemListWrapper errorMapItemListWrapper = new ErrorMapItemListWrapper();
        Map<String, List<ValidationErrorMessage>> errorMessageMap = errorMessageMapWrapper
                .getErrorMessageMap();
        List<ErrorMapItem> errorMapItems = new ArrayList<ErrorMapItem>();
        // One item per key, in the map's own iteration order.
        for (String key : errorMessageMap.keySet()) {
            ErrorMapItem errorMapItem = new ErrorMapItem();
            errorMapItem.setKey(key);
            errorMapItem.setErrorMessages(errorMessageMap.get(key));
            errorMapItems.add(errorMapItem);
        }
        errorMapItemListWrapper.setErrorMapItems(errorMapItems);
        return errorMapItemListWrapper;
    }

    public ErrorMessageMapWrapper unmarshal(
            ErrorMapItemListWrapper errorMapItemListWrapper) throws Exception {
        List<ErrorMapItem> errorMapItems = errorMapItemListWrapper
                .getErrorMapItems();
        ErrorMessageMapWrapper errorMessageMapWrapper = new ErrorMessageMapWrapper();
        // Rebuilt as a HashMap, so item order is not kept; if two items share a key, the later
        // item's messages replace the earlier ones.
        Map<String, List<ValidationErrorMessage>> map = new HashMap<String, List<ValidationErrorMessage>>();
        for (ErrorMapItem errorMapItem : errorMapItems) {
            map.put(errorMapItem.getKey(), errorMapItem.getErrorMessages());
        }
        errorMessageMapWrapper.setErrorMessageMap(map);
        return errorMessageMapWrapper;
    }
}
