package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.generator.DocContentProvider;
import com.m7.wide.webapp.ValueReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns document content generators for HTML specific generation tasks,
 * such as generating a form with input fields for a given bean.
 */
public class HtmlContentProvider extends DocContentProvider {

	/**
	 * Always one HtmlFieldsGenerator, whatever the value reference; valRef is not consulted.
	 */
	protected List getFieldsGenerators(Document document, ValueReference valRef) {
		List results = new ArrayList(1);
		results.add(new HtmlFieldsGenerator(document));
		return results;
	}
}
