/*
 * Turns a Query into URL query parameters on a Restlet Reference. setQuery reads the query's
 * distinct flag, group-by, range, orderings, per-field operator arguments, expansion paths and
 * selection paths, in that order, and appends one parameter for each item it finds. A null query
 * adds nothing. The constructors only pass the base reference through to Reference.
 */
package com.cydenex.datastore.net;

import com.cydenex.datastore.schema.Query;
import com.cydenex.datastore.schema.Query.Operator;
import com.cydenex.datastore.schema.Query.Option;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.restlet.data.Reference;

public class StoreReference extends Reference {

	public StoreReference(String baseUri) {
		this(new Reference(baseUri));
	}
	
	public StoreReference(Reference baseRef) {
		this(baseRef, null);
	}

	public StoreReference(Reference baseRef, String uriReference) {
		super(baseRef, uriReference);
	}

	/**
	 * Each call appends parameters to those already on the reference, so calling it twice on one
	 * reference repeats them.
	 */
	public void setQuery(Query query) {
		if (query != null) {
			if (query.isResultDistinct()) {
				addQueryParameter(Option.DISTINCT.toString(),Boolean.TRUE.toString());
			}
			if (query.getGroupBy() != null) {
				addQueryParameter(Option.GROUPBY.toString(), query.getGroupBy());
			}
		
			// getRange is expected to return a non-null map; its "low" and "high" entries, when
			// present, become the skip and top values.
			Map<String, Long> range = query.getRange();
			Long firstResultIndex = range.get("low");
			if (firstResultIndex != null) {
				addQueryParameter(Option.SKIP.toString(), firstResultIndex.toString());
			}
			Long lastResultIndex = range.get("high");
			// With a low bound but no high bound, top is set to Long.MAX_VALUE. For example, low
			// 20 with no high gives skip=20 and top=9223372036854775807. With neither bound,
			// neither parameter is added.
			if (lastResultIndex != null)
				addQueryParameter(Option.TOP.toString(), lastResultIndex.toString());
			else if (firstResultIndex != null)
				addQueryParameter(Option.TOP.toString(), Long.valueOf(Long.MAX_VALUE).toString());			
			
			// Use order by
			Map<String, String> orderings = query.getOrderings();
			if (orderings != null) {
				Iterator<String> itr = orderings.keySet().iterator();
				while (itr.hasNext()) {
					String column = itr.next();
					// Each ordering becomes its own orderby parameter of the form "column
					// direction", e.g. "name asc", in the map's key iteration order.
					addQueryParameter(Option.ORDERBY.toString(), column + " " + orderings.get(column));
				}
			}
			
			Map<String, Map<String, ?>> arguments = query.getArguments();
			if (arguments != null) {
				Iterator<String> arg_itr = arguments.keySet().iterator();
				while (arg_itr.hasNext()) {
					String fieldName = arg_itr.next();
					Map<String, ?> ops = arguments.get(fieldName);  
					Iterator<String> op_itr = ops.keySet().iterator();
					while (op_itr.hasNext()) {
						String operation = op_itr.next();
						// Operators resolving to NOP and null values are skipped. Any other pair
						// becomes a parameter named by the field plus the operator's URL suffix,
						// with its value formatted by Query.getArgumentValue.
						Operator op = Operator.fromString(operation);
						Object value = ops.get(operation);
						if (op != Operator.NOP && value != null) {
							String fieldValue = Query.getArgumentValue(value);
							addQueryParameter(fieldName + op.getOperatorForURL(), fieldValue);
						}
					}
				}			
			}
			// This operation provides a mechanism for eagerly fetching object properties that are references to other objects.
			List<String> expansionPaths = query.getExpandingFieldPaths();
			// An empty list is treated like null, so no empty expand or select parameter is sent.
			if (expansionPaths != null && !expansionPaths.isEmpty()) {
				addQueryParameter(Option.EXPAND.toString(), Query.getArgumentValue(expansionPaths));
			}		
				
			// Allow user to select variable number of fields to return as result. 
			List<String> selectionPaths = query.getSelectFieldPaths();
			if (selectionPaths != null && !selectionPaths.isEmpty()) {
				addQueryParameter(Option.SELECT.toString(), Query.getArgumentValue(selectionPaths));
			}			
		}	
	}
	
}
