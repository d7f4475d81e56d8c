/*
 * Keeps one CXF search context per thread and turns its parsed query condition into flat
 * F9SimpleSearchBean terms. setContext must run earlier on the same thread, since
 * getSimpleSearchBeans reads that context and walks its condition with a SimpleSearchVisitor.
 */
package com.syratec.svc.base.search;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.jaxrs.ext.search.SearchBean;
import org.apache.cxf.jaxrs.ext.search.SearchCondition;
import org.apache.cxf.jaxrs.ext.search.SearchContext;

public class SearchHandler {
	/**
	 * A ThreadLocal lets each request thread hold its own context, and clearContext empties it for
	 * that thread only.
	 */
	private static final ThreadLocal<SearchContext> contextHolder = new ThreadLocal<SearchContext>();
	
	public static SearchContext getContext() {
		return contextHolder.get();
	}

	public static void setContext(SearchContext ctx) {
		contextHolder.set(ctx);
	}

	public static void clearContext() {
		contextHolder.set(null);
	}

	/**
	 * Terms are keyed by name, so when two terms share a name, the later one in the list replaces
	 * the earlier. With no context or condition, the map comes back empty rather than null.
	 */
	public static Map<String, F9SimpleSearchBean> getSimpleSearchBeanMap() {
		Map<String, F9SimpleSearchBean> map = new HashMap<String, F9SimpleSearchBean>();
		List<F9SimpleSearchBean> list = getSimpleSearchBeans();
		if (list != null) {
			for (F9SimpleSearchBean bean : list) {
				map.put(bean.getName(), bean);
			}
			return map;
		}
		return map;
	}
	/**
	 * Returns null, not an empty list, when the thread has no context or the context yields no
	 * condition.
	 */
	public static List<F9SimpleSearchBean> getSimpleSearchBeans() {
		SimpleSearchVisitor visitor = new SimpleSearchVisitor();
		SearchContext context = SearchHandler.getContext();
		if (context != null) {
			SearchCondition<SearchBean> condition = context.getCondition(SearchBean.class);
			if (condition != null) {
				visitor.visit(condition);
				return visitor.getSearchBeans();
			}
		}
		return null;
	}
}
