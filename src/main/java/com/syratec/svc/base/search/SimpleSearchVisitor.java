/*
 * Walks a CXF search condition tree depth-first and collects each leaf statement that has a
 * property into one list. Each leaf becomes an F9SimpleSearchBean holding name, value text and
 * condition type. Composite nodes only recurse, so their AND/OR grouping is lost and terms appear
 * in visit order. The list grows with every visit, so a fresh visitor is needed per walk.
 */
package com.syratec.svc.base.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.jaxrs.ext.search.AbstractSearchConditionVisitor;
import org.apache.cxf.jaxrs.ext.search.ConditionType;
import org.apache.cxf.jaxrs.ext.search.PrimitiveStatement;
import org.apache.cxf.jaxrs.ext.search.SearchBean;
import org.apache.cxf.jaxrs.ext.search.SearchCondition;

class SimpleSearchVisitor extends AbstractSearchConditionVisitor<SearchBean> {
	private List<F9SimpleSearchBean> searchBeans = new ArrayList<F9SimpleSearchBean>();

	public SimpleSearchVisitor() {
		// No field map is passed to the base class.
		super(null);
	}

	@Override
	public void visit(SearchCondition<SearchBean> sc) {
		PrimitiveStatement statement = sc.getStatement();
		if (statement != null) {
			if (statement.getProperty() != null) {
				// Leaves without a property are skipped and add nothing.
				String name = getRealPropertyName(statement.getProperty());
				// The value is kept as its string form, so a numeric 5 is stored as "5".
				String value = statement.getValue().toString();
				ConditionType type = statement.getCondition();
				F9SimpleSearchBean bean = new F9SimpleSearchBean(name, value, type);
				getSearchBeans().add(bean);
			}
		} else {
			boolean first = true;
			List<SearchCondition<SearchBean>> conditions = sc.getSearchConditions();
			for (SearchCondition<SearchBean> condition : conditions) {
				if (first) {
					first = false;
				}
				// accept calls back into visit, which is how nested groups get flattened.
				condition.accept(this);
			}
		}
	}

	public List<F9SimpleSearchBean> getSearchBeans() {
		return searchBeans;
	}
}
