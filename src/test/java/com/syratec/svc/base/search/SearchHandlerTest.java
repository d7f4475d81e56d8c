/*
 * Checks that SearchHandler turns a request's _s FIQL query into search beans keyed by property
 * name, and yields nothing when the parameter or the context is absent. request() installs a CXF
 * SearchContext built from a bare message. clear() removes that static context after each test so
 * it does not leak into the next test.
 */
package com.syratec.svc.base.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.apache.cxf.jaxrs.ext.search.SearchContextImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.junit.After;
import org.junit.Test;

/**
 * The FIQL search parameter of a REST call (the _s query parameter, as CXF hands it to the
 * resource's SearchContext) is parsed into one search bean per property.
 */
public class SearchHandlerTest {

    private static void request(String queryString) {
        Message message = new MessageImpl();
        message.put(Message.QUERY_STRING, queryString);
        SearchHandler.setContext(new SearchContextImpl(message));
    }

    @After
    public void clear() {
        SearchHandler.clearContext();
    }

    @Test
    public void fiqlConditionBecomesSearchBeans() {
        // The value is URL-encoded: %3D%3D is == and %3B is ;, so it reads
        // from==20000;to==20015;serverId==app1, which is three conditions and three beans.
        request("_s=from%3D%3D20000%3Bto%3D%3D20015%3BserverId%3D%3Dapp1");

        Map<String, F9SimpleSearchBean> beans = SearchHandler.getSimpleSearchBeanMap();

        assertEquals(3, beans.size());
        assertEquals("20000", beans.get("from").getValue());
        assertEquals("20015", beans.get("to").getValue());
        assertEquals("app1", beans.get("serverId").getValue());
    }

    @Test
    public void noSearchParameterOrNoContextGivesNoBeans() {
        // A query without _s gives an empty map. Having no context at all makes
        // getSimpleSearchBeans return null rather than an empty result.
        request("other=1");
        assertTrue(SearchHandler.getSimpleSearchBeanMap().isEmpty());
        SearchHandler.clearContext();
        assertNull(SearchHandler.getSimpleSearchBeans());
    }
}
