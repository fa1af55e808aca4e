/*
 * Holds a page, request, session or application variable with its declared type and a
 * duplicate-free list of the places it is defined. A definition is either a type and method pair
 * or a region of a file, stored relative to the project folder. getLocation picks the first
 * definition that fits the owner: a type-owned variable needs a type definition naming that owner,
 * and any other owner needs a file definition. It passes that definition, with the first web app's
 * app type, to the subclass's getMarker. getArtifactDefinition returns one of four shared
 * definitions chosen by the kind set through setVarKind.
 */
package com.m7.wide.project.artifact;

import com.m7.util.FileUtil;
import com.m7.util.ObjectUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.Location;
import com.m7.wide.Marker;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.resources.ResourceKeys;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Base class for artifacts which represent page, request, session and
 * application variables.
 */

public abstract class WebVariableArtifact extends Artifact implements ContentComparable {
	public static final long serialVersionUID = 1L;
	private String mVarType;
	/**
	 * Definitions in insertion order; the no-argument constructor leaves this list null.
	 */
	private ArrayList mLocations;
	/**
	 * Read only by getArtifactDefinition, so it must hold one of the four kind constants before
	 * that call.
	 */
	private String mVarKind;

	public static final String SESSION_VAR = "session-var"; //$NON-NLS-1$
	public static final String APPLICATION_VAR = "app-var"; //$NON-NLS-1$
	public static final String REQUEST_VAR = "request-var"; //$NON-NLS-1$
	public static final String PAGE_VAR = "page-var"; //$NON-NLS-1$

	public WebVariableArtifact(String name, boolean missing, IArtifact owner,
			File defFile, WebProject project, boolean inWebApp) {
		super(name, missing, owner, defFile, project, inWebApp);
		mLocations = new ArrayList();
	}
	
	public WebVariableArtifact() {
		// for rebinding purpose
	}

	public String getVarKind() {
		// Returns the type ID, not the field set by setVarKind.
		return this.getTypeID();
	}

	public String getVarType() {
		return mVarType;
	}

	protected void setVarKind(String kind) {
		mVarKind = kind;
	}

	protected void setVarType(String varType) {
		mVarType = varType;
	}

	public void addLocation(File file, WebProject project, String elementname,
			int offset, int length) {
		// Duplicates are found through DefinitionLocation.equals, which compares offset, length,
		// file name and element name.
		DefinitionLocation defLoc = new DefinitionLocation(file, project,
				elementname, offset, length);
		if (!mLocations.contains(defLoc))
			mLocations.add(defLoc);
	}

	public void addLocation(String typeName, String methodName) {
		// Type definitions keep offset and length at zero, so two with the same type and method
		// count as one.
		DefinitionLocation defLoc = new DefinitionLocation(typeName, methodName);
		if (!mLocations.contains(defLoc))
			mLocations.add(defLoc);
	}

	public Collection getLocations() {
		return mLocations;
	}

	public Location getLocation() {
		Iterator iter;
		Marker marker = null;
		if (mLocations != null && mLocations.size() > 0) {
			for (iter = mLocations.iterator(); iter.hasNext();) {
				DefinitionLocation loc = (DefinitionLocation) iter.next();
				// A variable owned by type "a.B" uses only a type definition whose name is "a.B";
				// type definitions naming other types are passed over.
				if (loc.mIsType
						&& this.getOwner().getTypeID().equals(
								TypeArtifact.TYPE_ID)) {
					if (loc.mTypeOrFileName.equals(mOwner.getName())) {
						marker = getMarker(loc, getProject().getWebApp(0).getMetaData().getAppType());
						break;
					}
				} else {
					// Only a file definition under a non-type owner is used; type definitions
					// here, and file definitions under a type owner, are skipped.
					if (loc.mIsType || this.getOwner().getTypeID().equals(TypeArtifact.TYPE_ID))
						continue;
					marker = getMarker(loc, getProject().getWebApp(0)
							.getMetaData().getAppType());
					break;
				}
			}
		}
		return marker != null ? marker.getLocation() : null;
	}

	/**
	 * Subclasses turn a definition and app type into a marker, and a null marker makes getLocation
	 * return null.
	 */
	abstract public Marker getMarker(DefinitionLocation loc, String appType);

	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append(super.toString());
		b.append("Variable type:" + mVarType + "\n");
		b.append("defined in:" + locations());
		return b.toString();
	}

	/**
	 * Writes one line per definition: the type or relative file name, then the method or element
	 * name.
	 */
	String locations() {
		StringBuffer b = new StringBuffer();
		Iterator iter;
		for (iter = mLocations.iterator(); iter.hasNext();) {
			DefinitionLocation loc = (DefinitionLocation) iter.next();
			b.append(loc.mTypeOrFileName + ":-->In-->" + loc.mMethodName + "\n");
		}
		return b.toString();
	}

	/**
	 * Structure for definition location.
	 */
	public static class DefinitionLocation implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * @uml.property name="mTypeOrFileName"
		 */
		public final String mTypeOrFileName;

		/**
		 * @uml.property name="mMethodName"
		 */
		public final String mMethodName;

		/**
		 * @uml.property name="mIsType"
		 */
		public final boolean mIsType;

		/**
		 * @uml.property name="mOffset"
		 */
		public int mOffset = 0;

		/**
		 * @uml.property name="mLen"
		 */
		public int mLen = 0;

		public DefinitionLocation(String typeName, String methodName) {
			mTypeOrFileName = typeName;
			mMethodName = methodName;
			mIsType = true;
		}

		/**
		 * Stores the path relative to the project folder, so the same file in the same project
		 * gives equal names.
		 */
		public DefinitionLocation(File file, WebProject project,
				String elementName, int offset, int length) {
			mTypeOrFileName = FileUtil.getRelative(project.getProjectFolder(),
					file);
			mMethodName = elementName;
			mIsType = false;
			mOffset = offset;
			mLen = length;
		}

		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof DefinitionLocation))
				return false;
			// mIsType is not compared, so a type definition equals a file definition with the same
			// names and zero offset and length.
			return this.mOffset == ((DefinitionLocation) obj).mOffset
					&& this.mLen == ((DefinitionLocation) obj).mLen
					&& ObjectUtil.equalObjects(this.mTypeOrFileName,
							((DefinitionLocation) obj).mTypeOrFileName)
					&& ObjectUtil.equalObjects(this.mMethodName,
							((DefinitionLocation) obj).mMethodName);
		}
	}

	public static ArtifactDefinition page_var_def;
	public static ArtifactDefinition session_var_def;
	public static ArtifactDefinition request_var_def;
	public static ArtifactDefinition app_var_def;

	public ArtifactDefinition getArtifactDefinition() {
		// All four shared definitions are created on the first call, whatever this instance's kind
		// is.
		if (page_var_def == null) {
			page_var_def = new ArtifactDefinition(CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "artifact.page.var.name"), PAGE_VAR,
					ResourceKeys.class.getResource("page-var.gif"));
		}
		if (session_var_def == null) {
			session_var_def = new ArtifactDefinition(CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "artifact.session.var.name"), SESSION_VAR,
					ResourceKeys.class.getResource("external-session-var.gif"));
		}
		if (request_var_def == null) {
			request_var_def = new ArtifactDefinition(CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "artifact.request.var.name"), REQUEST_VAR,
					ResourceKeys.class.getResource("external-request-var.gif"));
		}
		if (app_var_def == null) {
			app_var_def = new ArtifactDefinition(CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "artifact.app.var.name"), APPLICATION_VAR,
					ResourceKeys.class.getResource("external-app-var.gif"));
		}
		// mVarKind must be non-null here; an unknown kind fails the assertion when assertions are
		// enabled and otherwise falls through to return null.
		if (mVarKind.equals(SESSION_VAR))
			return session_var_def;
		else if (mVarKind.equals(APPLICATION_VAR))
			return app_var_def;
		else if (mVarKind.equals(REQUEST_VAR))
			return request_var_def;
		else if (mVarKind.equals(PAGE_VAR))
			return page_var_def;
		else
			assert false;
		return null;
	}
}
