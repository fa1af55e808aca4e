package com.m7.wide.eclipse.project.facet;

import com.bea.workshop.common.upgrade.IProjectUpgradeParticipant;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.wtp.java.core.libprov.LibrariesInstallRecord;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Upgrade participant that adds a libraries install record entry for a single
 * facet and library provider when the project has none yet.
 *
 * This class should be extended to configure the facet, its versions and the
 * library provider id.
 */
@SuppressWarnings("restriction")
public abstract class SingularLibraryProviderLibInstallRecordUpgradeParticipant
	implements IProjectUpgradeParticipant
{
	/**
	 * Must be set by the subclass before check, prepare or execute run. execute dereferences it
	 * without a null check.
	 */
	private IProjectFacet			facet;
	/**
	 * A null or empty set means any installed version of the facet qualifies.
	 */
	private Set<IProjectFacetVersion>	versions;
	
	private String				providerId;
	
	/**
	 * Set the project facet the processor operates on.
	 * 
	 * @param facet
	 *            the project facet containing the library
	 */
	protected final void setProjectFacet(
		final IProjectFacet facet )
	{
		this.facet = facet;
	}
	
	/**
	 * Set the project facet versions for this processor.
	 * 
	 * @param versions
	 *            the versions the processor operates on
	 */
	protected final void setProjectFacetVersions(
		final Set<IProjectFacetVersion> versions )
	{
		this.versions = versions;
	}
	
	/**
	 * Set library provider id for this processor.
	 * 
	 * @param id
	 *            the library provider id
	 */
	protected final void setLibraryProviderId(
		final String id )
	{
		providerId = id;
	}
	
	public final boolean check( final IProject project )
		throws CoreException
	{
		final IFacetedProject fproj = ProjectFacetsManager.create( project );
		if( fproj != null )
		{
			final IProjectFacetVersion installedVersion = fproj.getInstalledVersion( facet );
			// An upgrade is considered only when the facet is installed and its version is
			// accepted by the rule above.
			if( installedVersion != null && ( versions == null || versions.isEmpty() || versions.contains( installedVersion ) ) )
			{
				try
				{
					final LibrariesInstallRecord record = new LibrariesInstallRecord( project );
					// An upgrade is needed only when the record has no entry for the facet yet, so
					// an existing entry is never replaced.
					return record.getEntry( facet ) == null;
				}
				catch( final CoreException e )
				{
					// A record that cannot be read is logged and treated as needing no upgrade.
					LoggingService.logException( "com.m7.nitrox", e );
				}
			}
		}
		return false;
	}
	
	public Set<Action> prepare( final IProject project )
		throws CoreException
	{
		if( check( project ) )
		{
			// The reported action is EDIT when this settings file already exists and CREATE
			// otherwise.
			final IFile file = project.getFile( ".settings/com.bea.workshop.common.wtp.java.core.libprov.xml" );
			final Action action = new Action( file.exists() ? Action.Type.EDIT
															: Action.Type.CREATE,
											file );
			return Collections.singleton( action );
		}
		return Collections.emptySet();
	}
	
	public void execute( final IProject project,
						 final IProgressMonitor monitor )
		throws CoreException
	{
		monitor.beginTask( "", 1 );
		try
		{
			monitor.worked( 1 );
			// execute does not repeat check and adds the entry unconditionally. Run it only after
			// prepare returned an action.
			final LibrariesInstallRecord record = new LibrariesInstallRecord( project );
			final LibrariesInstallRecord.Entry entry =
				new LibrariesInstallRecord.Entry( facet.getId(), providerId );
			record.addEntry( entry );
			record.save();
			monitor.worked( 1 );
		}
		finally
		{
			monitor.done();
		}
	}
	
}
