/*
 * Checks that old project settings are upgraded as a project enters the workspace, first for a
 * project created by one workspace operation and then for one imported from a folder outside the
 * workspace. Each test stores its project in mProject so that deleteProject can remove it
 * afterwards. Both tests use assertUpgraded, which polls the facet settings file because the
 * upgrade shows up after the creating calls return. The import test also polls the project's
 * validation preferences in the same way.
 */
package com.m7.wide.eclipse.project.facet;

import static org.junit.Assert.assertTrue;

import com.m7.wide.eclipse.project.XMLValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.wst.validation.internal.ConfigurationManager;
import org.junit.After;
import org.junit.Test;

/**
 * A project brought into the workspace with old settings, created there or imported, is upgraded by
 * the upgrade participants: an old facet id is renamed, and an imported project's validation
 * settings get the studio's validators in place of WTP's.
 */
public class ProjectUpgradeHostTest
{
	/** The facets of an old project: a facet under its old id. */
	private static final byte[] FACETS = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<faceted-project>\n"
		+ "  <installed facet=\"jst.web\" version=\"2.4\"/>\n  <installed facet=\"wstudio.jsf\" version=\"1.1\"/>\n"
		+ "</faceted-project>\n").getBytes(StandardCharsets.UTF_8);

	/** The XML validator of WTP before 3.0, which the studio's XML validator replaces. */
	private static final String XML_VALIDATOR = "org.eclipse.wst.xml.core.internal.validation.eclipse.Validator";

	/**
	 * The project the running test made. deleteProject deletes it together with its contents on
	 * disk, so the imported test's temporary folder is emptied too.
	 */
	private IProject mProject;

	@After
	public void deleteProject() throws Exception
	{
		mProject.delete(true, true, null);
	}

	@Test
	public void oldFacetIdIsRenamedWhenTheProjectIsAdded() throws Exception
	{
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		mProject = workspace.getRoot().getProject("old");
		IFile settings = mProject.getFile(".settings/org.eclipse.wst.common.project.facet.core.xml");
		// Creating the project, its folder and its file inside one workspace run batches their
		// resource changes into one notification. Listeners therefore see the project arrive with
		// its facet settings already in place.
		workspace.run(monitor -> {
			mProject.create(null);
			mProject.open(null);
			// Creating a folder that already exists throws, so .settings is made only when opening
			// the project did not already make it.
			if (!mProject.getFolder(".settings").exists())
				mProject.getFolder(".settings").create(true, true, null);
			settings.create(new ByteArrayInputStream(FACETS), true, null);
		}, null);
		assertUpgraded(settings);
	}

	@Test
	public void importedOldProjectIsUpgradedOnceItsSettingsAreRead() throws Exception
	{
		// an old project's folder outside the workspace, brought in as the import wizard does: created
		// at its location and opened with a background refresh
		File folder = Files.createTempDirectory("old").toFile();
		// A minimal description whose name, old, is read back by loadProjectDescription and
		// becomes the project's name.
		Files.write(new File(folder, ".project").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<projectDescription><name>old</name><comment></comment><projects></projects><buildSpec></buildSpec>"
			+ "<natures></natures></projectDescription>\n").getBytes(StandardCharsets.UTF_8));
		new File(folder, ".settings").mkdir();
		Files.write(new File(folder, ".settings/org.eclipse.wst.common.project.facet.core.xml").toPath(), FACETS);
		// its validation settings override the global ones and name WTP's XML validator
		Files.write(new File(folder, ".settings/org.eclipse.wst.validation.prefs").toPath(), ("DELEGATES_PREFERENCE=delegateValidatorList\n"
			+ "USER_BUILD_PREFERENCE=enabledBuildValidatorList" + XML_VALIDATOR + ";\n"
			+ "USER_MANUAL_PREFERENCE=enabledManualValidatorList" + XML_VALIDATOR + ";\n"
			+ "USER_PREFERENCE=overrideGlobalPreferencestruedisableAllValidationfalseversion1.2.0\n"
			+ "eclipse.preferences.version=1\n").getBytes(StandardCharsets.ISO_8859_1));
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProjectDescription description = workspace.loadProjectDescription(new Path(folder.getPath()).append(".project"));
		mProject = workspace.getRoot().getProject(description.getName());
		mProject.create(description, null);
		// BACKGROUND_REFRESH lets open return before the files on disk are discovered, so the
		// settings become visible only later; this is why the checks below poll.
		mProject.open(IResource.BACKGROUND_REFRESH, null);
		assertUpgraded(mProject.getFile(".settings/org.eclipse.wst.common.project.facet.core.xml"));

		// the validator upgrade enables the studio's XML validator in the project's own configuration
		IEclipsePreferences validation = new ProjectScope(mProject).getNode("org.eclipse.wst.validation");
		// Polls up to 50 times with 200 ms between tries, about 10 s, until the build validator
		// list names XMLValidator. The "" default keeps contains from failing while the key is
		// absent.
		for (int i = 0; i < 50 && !validation.get("USER_BUILD_PREFERENCE", "").contains(XMLValidator.class.getName()); i++)
			Thread.sleep(200);
		assertTrue(validation.get("USER_BUILD_PREFERENCE", ""), validation.get("USER_BUILD_PREFERENCE", "")
			.contains(XMLValidator.class.getName()));
		// The overrideGlobalPreferences flag written into the prefs above must survive the
		// upgrade, so the project keeps its own validation configuration.
		assertTrue(ConfigurationManager.getManager().getProjectConfiguration(mProject).doesProjectOverride());
	}

	private static void assertUpgraded(IFile settings) throws Exception
	{
		String text = "";
		// Waits up to about 10 s for the file to name the new id, reading it again on each try;
		// getContents(true) reads it even when the workspace is out of sync with the disk.
		for (int i = 0; i < 50 && !text.contains("workshop.jsf"); i++)
		{
			Thread.sleep(200);
			// After a background refresh the file may not be in the workspace yet; text then stays
			// empty and the loop goes on.
			if (settings.exists())
				text = new String(settings.getContents(true).readAllBytes(), StandardCharsets.UTF_8);
		}
		// Matching the quoted id means a longer id that contains workshop.jsf does not pass.
		assertTrue(text, text.contains("\"workshop.jsf\""));
		// The old id must be gone and the unrelated jst.web facet must be kept.
		assertTrue(text, !text.contains("wstudio.jsf") && text.contains("\"jst.web\""));
	}
}
