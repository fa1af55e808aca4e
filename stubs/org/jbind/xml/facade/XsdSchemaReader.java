// Stand-in for the JBind XML-schema binding library: the schema model over Eclipse's XSD model (org.eclipse.xsd).
package org.jbind.xml.facade;

import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDAttributeUseCategory;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDContentTypeCategory;
import org.eclipse.xsd.XSDDiagnostic;
import org.eclipse.xsd.XSDDiagnosticSeverity;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDEnumerationFacet;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDModelGroupDefinition;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTerm;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.jbind.xml.base.AttributeOccurence;
import org.jbind.xml.base.ISymbolspaces;
import org.jbind.xml.core.cmp.IAttributesModel;
import org.jbind.xml.core.cmp.IComplexContentModel;
import org.jbind.xml.core.cmp.ISchema;
import org.jbind.xml.core.constraint.IConstraints;
import org.jbind.xml.core.constraint.IEnumerationConstraint;
import org.jbind.xml.core.content.IAttrRefOrDecl;
import org.jbind.xml.core.content.IElemDecl;
import org.jbind.xml.core.content.IElemGroupDecl;
import org.jbind.xml.core.content.IElemGroupDesc;
import org.jbind.xml.core.content.IElemGroupRef;
import org.jbind.xml.core.data.IAnyTypeData;
import org.jbind.xml.core.type.IAnyType;
import org.jbind.xml.msg.XmlException;
import org.jbind.xml.schema.instantiation.ISchemaReader;

class XsdSchemaReader implements ISchemaReader {

	public ISchema readSchema(URL url, boolean isTopLevel, Object namespace) throws XmlException {
		final XSDSchema schema;
		try {
			ResourceSet rs = new ResourceSetImpl();
			rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XSDResourceFactoryImpl());
			XSDResourceImpl res = (XSDResourceImpl) rs.getResource(URI.createURI(url.toString()), true);
			schema = res.getSchema();
		}
		catch (RuntimeException ex) {
			throw new XmlException("cannot read schema " + url + ": " + ex.getMessage(), ex);
		}
		if (schema == null)
			throw new XmlException("no schema in " + url);
		for (Iterator it = schema.getAllDiagnostics().iterator(); it.hasNext();) {
			XSDDiagnostic d = (XSDDiagnostic) it.next();
			if (d.getSeverity() == XSDDiagnosticSeverity.FATAL_LITERAL)
				throw new XmlException(url + ": " + d.getMessage());
		}
		return new ISchema() {
			public Iterator iterComponents(Object symbolspace) {
				List result = new ArrayList();
				for (Iterator it = schema.getElementDeclarations().iterator(); it.hasNext();)
					result.add(new Elem((XSDElementDeclaration) it.next()));
				return result.iterator();
			}
		};
	}

	static class Elem implements IElemDecl {
		private final XSDElementDeclaration mDecl;

		Elem(XSDElementDeclaration decl) {
			mDecl = decl.getResolvedElementDeclaration();
		}

		public int getSymbolspace() {
			return ISymbolspaces.ELEMENT;
		}

		public String getName() {
			return mDecl.getName();
		}

		public IAnyType getType() {
			return type(mDecl.getTypeDefinition());
		}
	}

	static IAnyType type(XSDTypeDefinition def) {
		return def == null ? null : new Type(def);
	}

	static class Type implements IAnyType, IComplexContentModel, IAttributesModel {
		private final XSDTypeDefinition mDef;

		Type(XSDTypeDefinition def) {
			mDef = def;
		}

		public String getName() {
			return mDef.getName();
		}

		public IAnyType getBaseType() {
			XSDTypeDefinition base = mDef.getBaseType();
			// the ur-types are their own base
			return (base == null || base == mDef) ? null : type(base);
		}

		public org.jbind.xml.core.cmp.IContentModel getContentModel() {
			return this;
		}

		public IAttributesModel getAttributesModel() {
			return this;
		}

		private XSDComplexTypeDefinition complex() {
			return (mDef instanceof XSDComplexTypeDefinition) ? (XSDComplexTypeDefinition) mDef : null;
		}

		public boolean canContainText() {
			XSDComplexTypeDefinition c = complex();
			if (c == null)
				return true;
			XSDContentTypeCategory cat = c.getContentTypeCategory();
			return cat == XSDContentTypeCategory.MIXED_LITERAL || cat == XSDContentTypeCategory.SIMPLE_LITERAL;
		}

		public boolean isEmpty() {
			XSDComplexTypeDefinition c = complex();
			return c != null && c.getContentTypeCategory() == XSDContentTypeCategory.EMPTY_LITERAL;
		}

		private XSDModelGroup modelGroup() {
			XSDComplexTypeDefinition c = complex();
			if (c == null || !(c.getContentType() instanceof XSDParticle))
				return null;
			XSDTerm term = ((XSDParticle) c.getContentType()).getTerm();
			if (term instanceof XSDModelGroupDefinition)
				term = ((XSDModelGroupDefinition) term).getResolvedModelGroupDefinition().getModelGroup();
			return (term instanceof XSDModelGroup) ? (XSDModelGroup) term : null;
		}

		public IElemGroupDesc getGroup() {
			XSDModelGroup group = modelGroup();
			return group == null ? null : new Group(group);
		}

		public Iterator iterElements() {
			List result = new ArrayList();
			XSDModelGroup group = modelGroup();
			if (group != null)
				collectElements(group, result);
			return result.iterator();
		}

		private static void collectElements(XSDModelGroup group, List result) {
			for (Iterator it = group.getContents().iterator(); it.hasNext();) {
				XSDTerm term = ((XSDParticle) it.next()).getTerm();
				if (term instanceof XSDElementDeclaration)
					result.add(new Elem((XSDElementDeclaration) term));
				else if (term instanceof XSDModelGroup)
					collectElements((XSDModelGroup) term, result);
				else if (term instanceof XSDModelGroupDefinition)
					collectElements(((XSDModelGroupDefinition) term).getResolvedModelGroupDefinition().getModelGroup(), result);
			}
		}

		public Iterator iterAttributes() {
			XSDComplexTypeDefinition c = complex();
			if (c == null)
				return Collections.EMPTY_LIST.iterator();
			List result = new ArrayList();
			for (Iterator it = c.getAttributeUses().iterator(); it.hasNext();)
				result.add(new Attr((XSDAttributeUse) it.next()));
			return result.iterator();
		}

		public IConstraints getConstraints() {
			XSDSimpleTypeDefinition simple = (mDef instanceof XSDSimpleTypeDefinition)
					? (XSDSimpleTypeDefinition) mDef : mDef.getSimpleType();
			if (simple == null)
				return null;
			final List values = new ArrayList();
			for (Iterator it = simple.getEnumerationFacets().iterator(); it.hasNext();) {
				String value = ((XSDEnumerationFacet) it.next()).getLexicalValue();
				if (value != null)
					values.add(value);
			}
			if (values.isEmpty())
				return null;
			final IEnumerationConstraint constraint = new IEnumerationConstraint() {
				public Iterator iterOptions() {
					List entries = new ArrayList();
					for (int i = 0; i < values.size(); i++)
						entries.add(new AbstractMap.SimpleEntry(new Data((String) values.get(i)), values.get(i)));
					return entries.iterator();
				}
			};
			return new IConstraints() {
				public Iterator iterConstraints() {
					return Collections.singletonList(constraint).iterator();
				}
			};
		}
	}

	static class Group implements IElemGroupDecl, IElemGroupRef {
		private final XSDModelGroup mGroup;

		Group(XSDModelGroup group) {
			mGroup = group;
		}

		public Iterator iterContent() {
			List result = new ArrayList();
			for (Iterator it = mGroup.getContents().iterator(); it.hasNext();) {
				XSDTerm term = ((XSDParticle) it.next()).getTerm();
				if (term instanceof XSDElementDeclaration)
					result.add(new Elem((XSDElementDeclaration) term));
				else if (term instanceof XSDModelGroup)
					result.add(new Group((XSDModelGroup) term));
				else if (term instanceof XSDModelGroupDefinition)
					result.add(new Group(((XSDModelGroupDefinition) term).getResolvedModelGroupDefinition().getModelGroup()));
			}
			return result.iterator();
		}
	}

	static class Attr implements IAttrRefOrDecl {
		private final XSDAttributeUse mUse;
		private final XSDAttributeDeclaration mDecl;

		Attr(XSDAttributeUse use) {
			mUse = use;
			mDecl = use.getAttributeDeclaration().getResolvedAttributeDeclaration();
		}

		public String getName() {
			return mDecl.getName();
		}

		public IAnyType getType() {
			return type(mDecl.getTypeDefinition());
		}

		public AttributeOccurence getOccurence() {
			XSDAttributeUseCategory use = mUse.getUse();
			if (use == XSDAttributeUseCategory.REQUIRED_LITERAL)
				return AttributeOccurence.REQUIRED;
			if (use == XSDAttributeUseCategory.PROHIBITED_LITERAL)
				return AttributeOccurence.PROHIBITED;
			return AttributeOccurence.OPTIONAL;
		}

		public String getDefaultTextContent() {
			return mUse.getLexicalValue() != null ? mUse.getLexicalValue() : mDecl.getLexicalValue();
		}
	}

	static class Data implements IAnyTypeData {
		private final String mText;

		Data(String text) {
			mText = text;
		}

		public String toString() {
			return mText;
		}
	}
}
