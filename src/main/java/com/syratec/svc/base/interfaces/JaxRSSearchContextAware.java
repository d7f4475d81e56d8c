package com.syratec.svc.base.interfaces;

import javax.ws.rs.core.Context;

import org.apache.cxf.jaxrs.ext.search.SearchContext;

public interface JaxRSSearchContextAware {

    /**
     * Sets the search context, injected by JAX-RS.
     *
     * @param searchContext Search context to set.
     */
    @Context
    void setSearchContext(SearchContext searchContext);

    /**
     * Returns the injected search context.
     *
     * @return Returns the injected search context.
     */
    SearchContext getSearchContext();
}
