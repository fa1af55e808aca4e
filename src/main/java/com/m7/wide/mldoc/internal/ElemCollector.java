/*
 * Records type and resource references for single document elements with an artifact collection
 * manager. collectArtifacts tests the element against the two element kinds separately, so an
 * element of both kinds reports both; createValueRefDependencies passes the variable to its own
 * collector, then adds each non-null path field's dependency type.
 */
package com.m7.wide.mldoc.internal;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.elemkit.ResourceElem;
import com.m7.wide.mldoc.elemkit.VarDeclarationElem;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.collectors.IArtifactCollectionMgr;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

public class ElemCollector
{
	public static void collectArtifacts(IArtifactCollectionMgr mgr, DocumentElement docElem)
	{
		if (docElem instanceof VarDeclarationElem)
		{
			VarDeclarationElem varElem = (VarDeclarationElem)docElem;
			int varCount = varElem.getCountVariables();

			if (varCount != 0)
			{
				for (int i = 0; i < varCount; i++)
				{
					Variable var = varElem.getVariable(i);
					String typeName = var.getType().getDependencyTypeName();

					// Only variables whose type has a dependency name and is not synthetic are
					// referenced, against the file being collected.
					if (typeName != null && !var.getType().isSynthetic())
					{
						mgr.addTypeReference(
						mgr.getArtifactFileBeignCollected(), typeName, docElem,
						null, true);
					}
				}
			}
		}
		if (docElem instanceof ResourceElem)
		{
			ResourceElem rsrcElem=(ResourceElem) docElem;
			TagCollector.collectResourceRef(mgr.getArtifactFileBeignCollected(), mgr, docElem, null, rsrcElem.getBundleBaseName(), rsrcElem.getResourceKey(), rsrcElem.getLocalizerPluginType());
		}
	}

	public static void createValueRefDependencies(IArtifact src,
		IArtifactCollectionMgr mgr, ValueReference valRef,
		DocumentElement docElem)
	{
		if (valRef == null)
			return;

		valRef.getVariable().collectArtifacts(mgr, src, docElem);

		DataType.Field[] fields = valRef.getFieldPath();

		if (fields != null)
		{
			for (int i = 0; i < fields.length; i++)
			{
				DataType.Field field = fields[i];

				if (field != null)
				{
					String fieldTypeName = field.getType().getDependencyTypeName();
					// Field types lacking a dependency name are skipped; references go to the
					// caller's src, not the file being collected.
					if (fieldTypeName != null)
						mgr.addTypeReference(src, fieldTypeName, docElem, null,
							true);
				}
			}
		}
	}
}
