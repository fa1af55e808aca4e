/*
 * Backs an artifact explorer tree. It is a singleton that keeps one sorted root item per open
 * project and answers, for any tree item, its child items, child counts, ancestor path, context
 * menu and actions. Children come from three sources: the project's artifact retriever, the file
 * system under web app roots and source folders, and category, action and filter definitions
 * merged from each ArtifactMetadata that applies to the item's web app. The controller listens to
 * the host project manager and to each project's artifact collection, updates its roots on open,
 * close and rebuild, and forwards artifact events to registered ArtifactListeners. It drops events
 * for file artifacts the tree does not show. The constructor is private, so getArtifactController
 * is the only way in; construction registers the listeners and seeds the roots from the projects
 * open at that moment.
 */
package com.m7.wide.jstudio.appexplorer;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.EnvProjectListener;
import com.m7.wide.HostProjectMgr;
import com.m7.wide.LocatedType;
import com.m7.wide.LogMgr;
import com.m7.wide.PreferenceManager;
import com.m7.wide.ProjectEvent;
import com.m7.wide.WideEnv;
import com.m7.wide.action.WideAction;
import com.m7.wide.action.WideMenu;
import com.m7.wide.action.WideMenuItem;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.project.ArtifactCollectionListener;
import com.m7.wide.project.ArtifactRetriever;
import com.m7.wide.project.IArtifactRetriever;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.ArtifactCategory;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.ArtifactMetadata;
import com.m7.wide.project.artifact.FileArtifact;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IArtifactFilter;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.project.artifact.IRootArtifact;
import com.m7.wide.project.artifact.LocatedReference;
import com.m7.wide.project.artifact.ProjectArtifact;
import com.m7.wide.project.artifact.ProjectArtifactItem;
import com.m7.wide.project.artifact.TypeArtifact;
import com.m7.wide.project.artifact.WebAppArtifact;
import com.m7.wide.project.artifact.action.ArtifactAction;
import com.m7.wide.project.artifact.action.OpenAction;
import com.m7.wide.project.artifact.action.ShowArtifactRefereresAction;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ArtifactController implements ArtifactCollectionListener, EnvProjectListener {

	/**
	 * Root items kept sorted by name, ignoring case. Because a TreeSet compares with this
	 * comparator, contains and remove match by name alone, so two projects whose names differ only
	 * in case count as one entry. Every entry added in this class is a ProjectArtifactItem.
	 */
	private Collection mProjectArtifactList = new TreeSet(new Comparator() {
		public int compare(Object o1, Object o2) {
			return ((ArtifactItem) o1).getName().compareToIgnoreCase(((ArtifactItem) o2).getName());
		}
	});

	/**
	 * Cached context menu, set by the first getContextMenu call that finds a menu; it stays null,
	 * and the lookup repeats, while none is found.
	 */
	private WideMenu mContextMenu;
	/**
	 * ArtifactListeners, notified in registration order; addArtifactListener keeps this list free
	 * of duplicates.
	 */
	private List mListeners = new ArrayList();
	private boolean inBatchModf;
	/**
	 * Fallback open action, created lazily by getOpenAction and reused for every file item and for
	 * artifact types that name no open action.
	 */
	private ArtifactAction mDefaultOpenAction;

	/**
	 * Only getArtifactController creates the instance; the constructor at once registers with the
	 * host project manager and the current projects.
	 */
	private ArtifactController() {
		createRoots();
	}

	/**
	 * Registers this controller as a project listener, then adds one root item per currently open
	 * project and subscribes to that project's artifact collection events. Projects opened later
	 * arrive through projectOpened instead.
	 */
	private void createRoots() {
		HostProjectMgr hostPtjMgr = WideEnv.getEnv().getHostProjectMgr();
		hostPtjMgr.addProjectListener(this);

		WebProject[] projects = ProjectManager.getProjectManager().getProjects();
		for (int i = 0; i < projects.length; i++) {
			mProjectArtifactList.add(new ProjectArtifactItem(projects[i]));
			projects[i].addArtifactCollectionListener(this);
		}
	}

	public ArtifactItem[] getProjectArtifacts() {
		// Returns a newly sized array in the set's name order, so callers cannot change the root
		// set through it.
		return (ArtifactItem[]) mProjectArtifactList.toArray(new ArtifactItem[mProjectArtifactList.size()]);
	}

	/*
	 * For a project item returns its web apps, categories, source folders
	 * and additional project folders; for an artifact item returns the
	 * artifact's children.
	 */
	public ArtifactItem[] getArtifactChildren(ArtifactItem parent) {

		// Category and file items are handled first because they are built from a category owner
		// or a file, not from the item's own artifact.
		if (parent.isCategory())
			return getCategoryChildren(parent);

		if (parent.isFile())
			return getFileChildren(parent);

		ArrayList result = new ArrayList();
		IArtifactRetriever retriever = parent.getProject().getArtifactRetriever();
		// Without a retriever the project has nothing to list, so even a project item gets an
		// empty array.
		if (retriever == null)
			return (ArtifactItem[]) result.toArray(new ArtifactItem[result.size()]);

		// At project level the order is web apps, then the project artifact's categories, then
		// source container folders, then the remaining plain folders. Owned artifacts without a
		// category are not listed here.
		if (parent instanceof ProjectArtifactItem || parent.getArtifact() instanceof ProjectArtifact) {
			WebProject project = parent.getProject();

			// add webapps
			int count = project.getCountWebApps();
			for (int i = 0; i < count; i++) {
				WebApp wa = project.getWebApp(i);
				// Each web app item is keyed by the local folder of its root URL and carries the
				// web app itself.
				result.add(new ArtifactItem(UrlUtil.getUrlFile(wa.getRootUrl()), wa, wa.getProject(), false, false));
			}

			// When the item carries no artifact, no categories are added.
			if (parent.getArtifact() != null)
				// add new artifact elements to result
				addCategories(result, parent.getArtifact());

			File[] srcFiles = project.getSrcContainerFolders();
			if (srcFiles != null && srcFiles.length > 0) {
				for (int i = 0; i < srcFiles.length; i++) {
					File folder = srcFiles[i];
					result.add(new ArtifactItem(folder, null, project, true, true));
				}
			}

			// add additional folders of the project folder that are neither web app roots nor source folders
			if (!project.isLocalWebAppRoot(project.getProjectFolder())) {
				File[] files = project.getProjectFolder().listFiles();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					// Skips plain files, dot-names, CVS folders and any folder that belongs to a
					// web app.
					if (!file.isDirectory() || filterOutFile(file) || project.getWebAppForFile(file) != null)
						continue;

					String folderName = file.getName();
					// Folders named build or bin are hidden by name alone, whatever their
					// contents.
					if (folderName.equals("build") || folderName.equals("bin"))
						continue;

					boolean isSrc = false;
					// Checks the folder against the source container folders, which were already
					// added above as source items; srcFiles may be null here, which makes the loop
					// do nothing.
					for (int j = 0; srcFiles != null && j < srcFiles.length; j++) {
						if (srcFiles[j].equals(file)) {
							isSrc = true;
							break;
						}
					}
					if (!isSrc)
						result.add(new ArtifactItem(file, null, project, false, false));
				}
			}
			return (ArtifactItem[]) result.toArray(new ArtifactItem[result.size()]);
		}

		// Any other item is an artifact. It gets its categories and its owned non-file artifacts,
		// then the same child filters used for category children.
		fillKids(result, parent.getArtifact(), true);

		Iterator iter = result.iterator();
		while (iter.hasNext()) {
			ArtifactItem item = (ArtifactItem) iter.next();
			if (item.isArtifact()) {
				Collection filters = getArtifactFilters(item.getArtifact());
				IArtifact parentArtifact = item.getArtifact().getOwner();
				// A child is dropped when any filter merged for its web app matches it under the
				// children relation against its owner, or when it is a file artifact whose file is
				// missing.
				if (matchFilters(filters, item.getArtifact(), parentArtifact, "children")) {
					iter.remove();
				} else if (FILTER_MISSING_FILE && item.getArtifact() instanceof IFileArtifact && item.getArtifact().isMissing()) {
					iter.remove();
				}
			}
		}
		return (ArtifactItem[]) result.toArray(new ArtifactItem[result.size()]);
	}

	/**
	 * Lists the category owner's direct artifacts whose type ID equals the category item's, then
	 * filters them as getArtifactChildren does. A retriever failure is logged and leaves the list
	 * empty.
	 */
	private ArtifactItem[] getCategoryChildren(ArtifactItem parent) {
		ArrayList result = new ArrayList();

		try {
			IArtifactRetriever retriever = parent.getProject().getArtifactRetriever();
			if (retriever != null) {
				Collection c = retriever.getAllOwnedArtifacts(parent.getCategoryOwner(), false);
				Iterator iter = c.iterator();
				while (iter.hasNext()) {
					IArtifact ia = (IArtifact) iter.next();
					// Only an exact, case-sensitive type ID match keeps an artifact.
					if (ia.getTypeID().equals(parent.getTypeID()))
						result.add(new ArtifactItem(ia));
				}
			}
		} catch (ArtifactException e) {
			LogMgr.getUnhandledExceptionLogger().error(e);
		}
		Iterator iter = result.iterator();
		while (iter.hasNext()) {
			ArtifactItem item = (ArtifactItem) iter.next();
			if (item.isArtifact()) {
				Collection filters = getArtifactFilters(item.getArtifact());
				IArtifact parentArtifact = item.getArtifact().getOwner();
				if (matchFilters(filters, item.getArtifact(), parentArtifact, "children")) {
					iter.remove();
				} else if (FILTER_MISSING_FILE && item.getArtifact() instanceof IFileArtifact && item.getArtifact().isMissing()) {
					iter.remove();
				}
			}
		}
		return (ArtifactItem[]) result.toArray(new ArtifactItem[result.size()]);
	}

	/**
	 * Returns children of ArtifactItem with file
	 */
	private ArtifactItem[] getFileChildren(ArtifactItem parent) {

		// A web app item first gets its categories and non-file artifacts, then its content
		// folders outside the root. Its directory listing is added afterwards like any other
		// folder item, so both parts appear together.
		ArrayList result = new ArrayList();
		if (parent.isWebApp()) {
			IArtifactRetriever retriever = parent.getProject().getArtifactRetriever();
			if (retriever != null) {
				WebAppArtifact wa = retriever.getWebAppArtifact(parent.getWebApp());
				if (wa != null)
					fillKids(result, wa, true);
			}
			// the web app's other folders of this project, outside its root folder
			URL[] folders = parent.getWebApp().getFolderMapper().getContentUrls(false);
			for (int i = 0; i < folders.length; i++) {
				if (!UrlUtil.isParentUrl(parent.getWebApp().getRootUrl(), folders[i]))
					result.add(new ArtifactItem(UrlUtil.getUrlFile(folders[i]), parent.getWebApp(), parent.getProject(), false, false));
			}
		}
		// Only directories have children from the file system; for a plain file item the result
		// holds just what the web app branch added, which for a non-web-app file is nothing.
		if (parent.getFile().isDirectory()) {
			boolean isSrc = parent.isSrc();
			if (isSrc) {
				// A source container folder lists the project's source folders under it plus its
				// own plain files. A deeper source folder lists its files and its subfolders that
				// are not packages.
				boolean isRootSrc = isSrc && isRootSrcFolder(parent.getProject(), parent.getFile());
				// add files and src folders
				if (isRootSrc) {
					// getSrcFolders may return null, which adds nothing.
					File[] files = parent.getProject().getSrcFolders(parent.getFile());
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							result.add(new ArtifactItem(files[i], parent.getWebApp(), parent.getProject(), true, false));
						}
					}

					files = parent.getFile().listFiles();
					if (files != null && files.length > 0) {
						for (int i = 0; i < files.length; i++) {
							// Subfolders are not taken from this listing; they come from
							// getSrcFolders above.
							if (files[i].isFile() && !files[i].getName().startsWith("."))
								result.add(new ArtifactItem(files[i], parent.getWebApp(), parent.getProject(), true, false));
						}
					}

				} else {// add content of source pacakges
					File[] files = parent.getFile().listFiles();

					if (files != null && files.length > 0) {
						for (int i = 0; i < files.length; i++) {
							// Package folders are left out, while files and non-package subfolders
							// stay unless their name starts with a dot. CVS folders are not
							// filtered on this branch.
							if ((files[i].isFile() || !isPackage(parent.getProject(), files[i])) && !files[i].getName().startsWith("."))
								result.add(new ArtifactItem(files[i], parent.getWebApp(), parent.getProject(), true, false));
						}
					}
				}

			} else {
				// A plain folder lists all entries except dot-names and CVS folders. A source
				// container folder reached without the source flag lists nothing.
				if (!isRootSrcFolder(parent.getProject(), parent.getFile())) {

					File[] files = parent.getFile().listFiles();
					if (files != null && files.length > 0) {
						for (int i = 0; i < files.length; i++) {
							if (!filterOutFile(files[i]))
								result.add(new ArtifactItem(files[i], parent.getWebApp(), parent.getProject(), false, false));
						}
					}
				}
			}
		}

		return (ArtifactItem[]) result.toArray(new ArtifactItem[result.size()]);
	}

	/**
	 * True for any name starting with a dot and for directories named CVS; a regular file named
	 * CVS is kept.
	 */
	private boolean filterOutFile(File file) {
		String name = file.getName();
		return ((name.startsWith(".")) || (file.isDirectory() && name.equals("CVS")) ? true : false);
	}

	private boolean isPackage(WebProject project, File file) {
		return project.isSrcPackage(file);
	}

	/**
	 * Adds ArtifactItems that represent children of the parent
	 */
	private void fillKids(Collection kids, IArtifact parent, boolean filterFiles) {
		// A null parent, or a project without a retriever, adds nothing.
		if (parent == null)
			return;

		IArtifactRetriever retriever = parent.getProject().getArtifactRetriever();

		if (retriever == null)
			return;

		try {
			// Categories are added first so they lead the child list. The returned array, possibly
			// null, tells the loop which types to leave to those category nodes.
			ArtifactCategory[] categories = addCategories(kids, parent);
			Collection c = retriever.getAllOwnedArtifacts(parent, false);
			Iterator iter = c.iterator();
			while (iter.hasNext()) {
				IArtifact ia = (IArtifact) iter.next();
				// With filterFiles set, FileArtifact children are skipped; every caller in this
				// class passes true.
				if (filterFiles && ia instanceof FileArtifact)
					continue;
				// An artifact whose type has a category appears only under that category item,
				// never directly under the parent.
				if (isTypeInCategories(ia.getTypeID(), categories)) {
					continue;
				}
				kids.add(new ArtifactItem(ia));
			}
		}

		catch (ArtifactException e) {
			// A retriever failure is logged, and the categories and artifacts added before it stay
			// in the collection.
			LogMgr.getUnhandledExceptionLogger().error(e);
		}
	}

	/**
	 * Loads artifact using main IArtifactRetriever and returns its ArtifactItem.
	 */
	public ArtifactItem reload(IArtifact artifact) {
		// Reloads by the unique ID of the artifact's persistable reference. Returns null when the
		// project has no retriever or when loading throws an ArtifactException, which is logged.
		try {
			IArtifactRetriever retriever = artifact.getProject().getArtifactRetriever();
			if (retriever == null)
				return null;
			return new ArtifactItem(retriever.loadArtifact(artifact.getPersistableRef().getUniqueId()));
		} catch (ArtifactException e) {
			LogMgr.getUnhandledExceptionLogger().error(e);
			return null;
		}
	}

	/**
	 * Adds one category item per category of the parent's type and returns those categories. It
	 * returns null when the type has none, which callers read as no categories.
	 */
	private ArtifactCategory[] addCategories(Collection kids, IArtifact parent) {
		//Check to see if there are categories under the parent

		ArtifactCategory[] categories = getCategories(parent);
		if (categories == null || categories.length == 0)
			return null;

		for (int i = 0; i < categories.length; i++) {
			kids.add(new ArtifactItem(categories[i], parent));
		}
		return categories;
	}

	private ArtifactCategory[] getCategories(IArtifact artifact) {
		return getCategories(artifact.getTypeID(), artifact.getWebApp());
	}

	private ArtifactCategory[] getCategories(String artifactTypeID, WebApp webApp) {
		// Collects the type's categories across all metadata for the web app and removes
		// duplicates by equals. The array is never null but may be empty, and its order follows
		// the HashSet, not the metadata.
		ArtifactMetadata[] metadata = ArtifactMetadata.getAllArtifactMetada(webApp);

		Set set = new HashSet();
		for (int i = 0; i < metadata.length; i++) {
			Collection coll = metadata[i].getArtifactCategories(artifactTypeID);
			set.addAll(coll);
		}

		return (ArtifactCategory[]) set.toArray(new ArtifactCategory[set.size()]);
	}

	/**
	 * Builds the ancestor path shown above an artifact, ordered from the project artifact down to
	 * the direct owner and excluding the artifact itself. The project artifact has no ancestors.
	 * An artifact with no owner, or owned directly by the project, gets just the project artifact.
	 */
	public IArtifact[] getRoots(IArtifact artifact) throws ArtifactException {
		if (artifact.equals(artifact.getProject().getProjectArtifact()))
			return new IArtifact[0];

		if (artifact.getOwner() != null && !artifact.getOwner().equals(artifact.getProject().getProjectArtifact())) {
			ArrayList roots = new ArrayList();
			IArtifact fa = artifact.getOwner();
			// Walks up the owners and stops at an owner that has no owner of its own, or at a file
			// artifact that is a source container folder. At that point the project artifact is
			// appended as the outermost root.
			while (fa != null) {
				roots.add(fa);
				if (fa.getOwner() == null || (fa.getTypeID().equals("file") && isRootSrcFolder(fa.getProject(), fa.getDefinitionFile()))) {
					roots.add(artifact.getProject().getProjectArtifact());
					break;
				}
				fa = fa.getOwner();
			}

			// The list was built innermost first, so it is copied in reverse. Example: owner B,
			// whose owner C has no owner, gives the list B, C, project and the result project, C,
			// B.
			int size = roots.size();
			IArtifact[] result = new IArtifact[size];
			Iterator iter = roots.iterator();
			int i = 0;
			while (iter.hasNext()) {
				result[size - 1 - i] = (IArtifact) iter.next();
				i++;
			}
			return result;
		}
		return new IArtifact[] { artifact.getProject().getProjectArtifact() };
	}

	/**
	 * True only for a directory that equals one of the project's source container folders.
	 * File.equals compares abstract paths, not canonical files.
	 */
	public boolean isRootSrcFolder(WebProject project, File folder) {
		if (folder.isFile())
			return false;

		File[] srcFiles = project.getSrcContainerFolders();
		if (srcFiles != null) {
			for (int i = 0; i < srcFiles.length; i++) {
				if (srcFiles[i].equals(folder))
					return true;
			}
		}

		return false;
	}

	/**
	 * Only artifacts of type file are checked; any other file artifact type counts as outside the
	 * source folders.
	 */
	public boolean isSrcFile(IFileArtifact fa) {
		if (fa.getTypeID().equals("file")) {
			return isSrcFile(fa.getProject(), fa.getDefinitionFile());
		}
		return false;
	}

	/**
	 * True when the file is a source container folder itself, or when FileUtil.isParentFile
	 * reports one of those folders as its parent.
	 */
	public boolean isSrcFile(WebProject project, File definitionFile) {
		File[] srcFiles = project.getSrcContainerFolders();
		if (srcFiles != null) {
			for (int i = 0; i < srcFiles.length; i++) {
				if (srcFiles[i].equals(definitionFile) || FileUtil.isParentFile(srcFiles[i], definitionFile))
					return true;
			}
		}

		return false;
	}

	/**
	 * This getRoots for file artifacts stops the walk differently: it ends at the first
	 * WebAppArtifact and then appends the project artifact. If the owner chain ends without a
	 * WebAppArtifact, the project artifact is not added. An artifact owned directly by the project
	 * artifact gets an empty path, and a WebAppArtifact gets just the project artifact.
	 */
	public IFileArtifact[] getRoots(IFileArtifact artifact) throws ArtifactException {
		if (artifact.getOwner().equals(artifact.getProject().getProjectArtifact()))
			return new IFileArtifact[0];

		if (artifact instanceof WebAppArtifact)
			return new IFileArtifact[] { artifact.getProject().getProjectArtifact() };

		ArrayList roots = new ArrayList();
		IFileArtifact fa = (IFileArtifact) artifact.getOwner();
		while (fa != null) {
			roots.add(fa);

			if (fa instanceof WebAppArtifact) {
				roots.add(artifact.getProject().getProjectArtifact());
				break;
			}
			fa = (IFileArtifact) fa.getOwner();
		}

		// Reversed like the other getRoots, so index 0 holds the outermost ancestor.
		int size = roots.size();
		IFileArtifact[] result = new IFileArtifact[size];
		Iterator iter = roots.iterator();
		int i = 0;
		while (iter.hasNext()) {
			result[size - 1 - i] = (IFileArtifact) iter.next();
			i++;
		}
		return result;
	}

	/* Returns number of children shown for the artifact item.
	 * (Category is treated as unique artifact)
	 */
	public int getCountDefinedArtifacts(ArtifactItem artifactItem) {
		// For a project item the count is its web apps plus the categories defined for type
		// project, looked up with no web app. Source and plain folders are not counted.
		if (artifactItem instanceof ProjectArtifactItem) {
			//how many project framework artifacts 
			ArtifactCategory[] cats = getCategories("project", null);
			int result = artifactItem.getProject().getCountWebApps();
			if (cats != null) {
				result += cats.length;
			}

			return result;
		}

		// A category item counts its owner's children of the category's type, before any
		// filtering.
		if (artifactItem.isCategory())
			return getCountDefinedArtifact(artifactItem.getCategoryOwner(), artifactItem.getTypeID()).size();

		// A file item counts the web app's owned non-file artifacts when it is a web app, plus
		// every directory entry, hidden names included.
		if (artifactItem.isFile()) {
			int result = 0;
			if (artifactItem.isWebApp()) {
				IArtifactRetriever retriever = artifactItem.getProject().getArtifactRetriever();

				if (retriever != null) {
					WebAppArtifact wa = retriever.getWebAppArtifact(artifactItem.getWebApp());
					if (wa != null) {
						try {
							Collection coll = retriever.getAllOwnedArtifacts(wa, false);
							Iterator iter = coll.iterator();
							while (iter.hasNext()) {
								IArtifact artifact = (IArtifact) iter.next();
								// filter files artifacts
								if (artifact instanceof IFileArtifact)
									continue;

								result++;
							}
						} catch (ArtifactException e) {
							LogMgr.getUnhandledExceptionLogger().error(e);
						}
					}
				}
			}

			if (artifactItem.getFile().isDirectory()) {
				// files and folders
				result += artifactItem.getFile().list().length;
			}

			return result;
		}

		// IArtifact
		IArtifactRetriever retriever = artifactItem.getArtifact().getProject().getArtifactRetriever();

		if (retriever == null || artifactItem.getArtifact() == null)
			return 0;

		try {
			// Starts from the retriever's count, then swaps the categorized children for their
			// categories. Example: 5 children, 3 of them typed by 2 categories, gives 5 - 3 + 2 =
			// 4 rows.
			int totalArtifacts = retriever.getCountDefinedArtifacts(artifactItem.getArtifact());

			ArtifactCategory[] categories = getCategories(artifactItem.getArtifact());

			if (categories != null && categories.length > 0) {
				// artifacts whose type has a category are counted by their category instead
				Collection coll = retriever.getAllOwnedArtifacts(artifactItem.getArtifact(), false);
				Iterator iter = coll.iterator();
				while (iter.hasNext()) {
					IArtifact artifact = (IArtifact) iter.next();
					if (isTypeInCategories(artifact.getTypeID(), categories)) {
						totalArtifacts--;
					}
				}
				totalArtifacts += categories.length;
			}
			return totalArtifacts;
		}

		catch (ArtifactException e) {
			LogMgr.getUnhandledExceptionLogger().error(e);
		}
		// Reached only after an ArtifactException, which has been logged.
		return 0;
	}

	// get artifacts among owner children that are of type typeID
	private Collection getCountDefinedArtifact(IArtifact owner, String typeID) {
		// Returns the matching artifacts themselves, not a number; callers take the size. A
		// failure is logged, and the artifacts collected so far are returned.
		Collection result = new ArrayList();

		try {
			IArtifactRetriever retriever = owner.getProject().getArtifactRetriever();

			if (retriever != null) {
				Collection coll = retriever.getAllOwnedArtifacts(owner, false);
				Iterator iter = coll.iterator();
				while (iter.hasNext()) {
					IArtifact artifact = (IArtifact) iter.next();
					if (artifact.getTypeID().equals(typeID))
						result.add(artifact);
				}
			}
		}

		catch (ArtifactException e) {
			LogMgr.getUnhandledExceptionLogger().error(e);
		}
		return result;
	}

	/**
	 * Type IDs must match exactly; a null or empty category array matches nothing.
	 */
	private boolean isTypeInCategories(String typeID, ArtifactCategory[] categories) {
		if (categories != null && categories.length > 0) {
			for (int i = 0; i < categories.length; i++) {
				if (typeID.equals(categories[i].getTypeId()))
					return true;
			}
		}
		return false;
	}

	/**
	 * The first metadata that defines a menu named m7.artifacts wins. adjustMenu runs once on it,
	 * and the result is cached.
	 */
	public WideMenu getContextMenu() {
		if (mContextMenu != null)
			return mContextMenu;

		ArtifactMetadata[] metadata = ArtifactMetadata.getAllArtifactMetada(null);

		for (int i = 0; i < metadata.length; i++) {
			WideMenu menu = metadata[i].getMenu("m7.artifacts");
			if (menu != null) {
				mContextMenu = adjustMenu(menu);
				break;
			}
		}
		return mContextMenu;
	}

	private WideMenu adjustMenu(WideMenu menu) {
		// When the environment allows references, a new popup menu is built with the
		// show-referrers item inserted before the first separator, or at the end if there is no
		// separator. Example: Open, separator, Delete becomes Open, show referrers, separator,
		// Delete. Otherwise the metadata menu is returned unchanged.
		if (WideEnv.getEnv().canShowArtifactReferences()) {
			WideMenu newMenu = new WideMenu("m7.artifact.artifact.Modified", "popup");
			boolean foundSep = false;
			for (int i = 0; i < menu.countItems(); i++) {
				WideMenuItem item = menu.getItem(i);
				if (!foundSep && item.isSeparator()) {
					appendReferenceItems(newMenu);
					foundSep = true;
				}
				newMenu.appendItem(item);
			}
			if (!foundSep) {
				appendReferenceItems(newMenu);
			}
			return newMenu;
		}
		return menu;
	}

	private void appendReferenceItems(WideMenu newMenu) {
		// The item's title is read from the resource bundle under the key showArtifactReferrers.
		String title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "showArtifactReferrers");
		WideAction showReferersAction = new ShowArtifactRefereresAction("m7.artifact.showreferers", title);
		newMenu.appendItem(new WideMenuItem(showReferersAction));

	}

	/**
	 * Returns ArtifactActions for the selected ArtifactItems
	 * or null if nothing is selected.
	 */
	public Collection getActions(ArtifactItem[] selection) {
		// A null or empty selection gives null, not an empty collection.
		if (selection == null || selection.length == 0)
			return null;

		Collection result = new ArrayList();

		// Actions from all selected items are merged in order, each kept once by equals. Items
		// that are neither artifact, category nor file add nothing.
		for (int i = 0; i < selection.length; i++) {
			ArtifactItem item = selection[i];
			Collection coll = null;
			if (item.isArtifact() && item.getArtifact() != null) {
				coll = getArtifactActions(item.getArtifact());
			} else if (item.isCategory()) {
				coll = getCategoryActions(item.getCategory(), item.getCategoryOwner());
			} else if (item.isFile()) {
				coll = getFileActions(item);
			}
			if (coll != null && coll.size() > 0) {
				Iterator iter = coll.iterator();
				while (iter.hasNext()) {
					ArtifactAction action = (ArtifactAction) iter.next();
					if (!result.contains(action))
						result.add(action);
				}
			}
		}
		return result;
	}

	/**
	 * Returns ArtifactDefinitions from custom artifact descriptions.
	 * Definitions of the web app, if not null, are added to the global ones.
	 */
	public Map getArtifactDefinition(WebApp webApp) {
		// Global definitions are merged first and the web app's second, so a web-app entry
		// replaces a global entry with the same key. Within one scope, later metadata win.
		HashMap result = new HashMap();
		ArtifactMetadata[] metadata = ArtifactMetadata.getAllArtifactMetada(null);

		for (int i = 0; i < metadata.length; i++) {
			Map map = metadata[i].getArtifactDefinitons();

			result.putAll(map);
		}

		if (webApp != null) {

			metadata = ArtifactMetadata.getAllArtifactMetada(webApp);

			for (int i = 0; i < metadata.length; i++) {
				Map map = metadata[i].getArtifactDefinitons();

				result.putAll(map);
			}
		}

		return result;
	}

	/**
	 * Returns the xaminer filters, with their on/off state taken from the preferences.
	 */
	public Map getXaminerFilters(WebApp webApp) {
		// Merged with the same precedence as getArtifactDefinition: web-app entries override
		// global entries for the same type.
		HashMap result = new HashMap();
		ArtifactMetadata[] metadata = ArtifactMetadata.getAllArtifactMetada(null);

		for (int i = 0; i < metadata.length; i++) {
			Map map = metadata[i].getXaminerFilters();

			result.putAll(map);
		}

		if (webApp != null) {

			metadata = ArtifactMetadata.getAllArtifactMetada(webApp);

			for (int i = 0; i < metadata.length; i++) {
				Map map = metadata[i].getXaminerFilters();

				result.putAll(map);
			}
		}

		return adaptXaminerFiltersToPrefs(result);
	}

	/**
	 * Each metadata value must be a Boolean and serves as the default for the preference named
	 * XAMINER_FILTER_PREFIX plus the type. Example: type T with default true reads
	 * XAMINER_FILTER_T and falls back to true.
	 */
	private Map adaptXaminerFiltersToPrefs(Map mdFitlers) {
		Map result = new HashMap();
		Iterator iterMap = mdFitlers.entrySet().iterator();
		while (iterMap.hasNext()) {
			Map.Entry entry = (Map.Entry) iterMap.next();
			String type = (String) entry.getKey();
			boolean defaultValue = ((Boolean) entry.getValue()).booleanValue();
			PreferenceManager pm = WideEnv.getEnv().getPreferenceManager();
			boolean on = pm.getBoolean(XAMINER_FILTER_PREFIX + type, defaultValue);
			result.put(type, on ? Boolean.TRUE : Boolean.FALSE);
		}
		return result;
	}

	/**
	 * Returns IArtifact's actions
	 * 
	 * @param artifact IArtifact
	 * 		artifact
	 * @return Collection
	 * 		of ArtifactAction objects
	 */
	public Collection getArtifactActions(IArtifact artifact) {
		// Each action ID declared for the type is resolved by the same metadata that declared it.
		// IDs that resolve to null are skipped, and duplicate actions are kept once.
		ArtifactMetadata[] metadata = ArtifactMetadata.getAllArtifactMetada(artifact.getWebApp());
		ArrayList result = new ArrayList();
		for (int i = 0; i < metadata.length; i++) {
			Collection coll = metadata[i].getArtifactActions(artifact.getTypeID());
			Iterator iter = coll.iterator();
			while (iter.hasNext()) {
				ArtifactAction action = metadata[i].getAction((String) iter.next());
				if (action != null && !result.contains(action)) {
					result.add(action);
				}

			}
		}
		return result;
	}

	/**
	 * Returns category's actions
	 * 
	 * @param parent IArtifact
	 * 		parent artifact
	 * @return Collection
	 * 		of ArtifactAction objects
	 */
	public Collection getCategoryActions(ArtifactCategory category, IArtifact parent) {
		// Actions are looked up by the category's own type and its parent type, among the metadata
		// for the parent artifact's web app.
		ArtifactMetadata[] metadata = ArtifactMetadata.getAllArtifactMetada(parent.getWebApp());
		ArrayList result = new ArrayList();
		for (int i = 0; i < metadata.length; i++) {
			Collection coll = metadata[i].getCategoryActions(category.getTypeId(), category.getParentType());
			Iterator iter = coll.iterator();
			while (iter.hasNext()) {
				ArtifactAction action = metadata[i].getAction((String) iter.next());
				if (action != null && !result.contains(action)) {
					result.add(action);
				}

			}
		}
		return result;
	}

	/**
	 * @param parent ArtifactItem
	 * 		file or web app item
	 * @return Collection
	 * 		of ArtifactAction objects
	 */
	public Collection getFileActions(ArtifactItem parent) {
		ArtifactMetadata[] metadata = ArtifactMetadata.getAllArtifactMetada(parent.getWebApp());
		ArrayList result = new ArrayList();
		for (int i = 0; i < metadata.length; i++) {
			// Web app items use the actions declared for type webApp; all other file items use
			// those declared for type file.
			Collection coll = metadata[i].getArtifactActions(parent.isWebApp() ? "webApp" : "file");
			Iterator iter = coll.iterator();
			while (iter.hasNext()) {
				ArtifactAction action = metadata[i].getAction((String) iter.next());
				if (action != null && !result.contains(action)) {
					result.add(action);
				}

			}
		}
		return result;
	}

	/**
	 * Returns ArtifactAction - default open action
	 * for chosen ArtifactItem. If none was specified then default
	 * OpenAction is returned.
	 */
	public ArtifactAction getOpenAction(ArtifactItem item) {
		// The fallback action is created once, with an empty title.
		if (mDefaultOpenAction == null) {
			mDefaultOpenAction = new OpenAction("m7.internal.default.open", "");
		}
		// File items always get the fallback. Null items, and items that are neither files nor
		// artifacts, get null.
		if (item != null && item.isFile()) {
			return mDefaultOpenAction;
		}
		if (item == null || !item.isArtifact())
			return null;
		ArtifactMetadata[] metadata = ArtifactMetadata.getAllArtifactMetada(item.getArtifact().getWebApp());

		// The first metadata that names an open action for the type decides, even if its getAction
		// lookup returns null. The fallback is returned only when no metadata names one.
		for (int i = 0; i < metadata.length; i++) {
			String actionId = metadata[i].getArtifactOpenActionId(item.getArtifact().getTypeID());
			if (actionId != null) {
				return metadata[i].getAction(actionId);
			}
		}
		return mDefaultOpenAction;
	}

	/**
	 * Returns ProjectArtifactItem of the project with the given project folder
	 * or null if the project has not been found.
	 * 
	 * @param file File
	 * 		project root
	 * 
	 * @return ProjectArtifactItem
	 */
	public ProjectArtifactItem getProjectArtifactItem(File file) {

		// Scans the roots and compares project folders with File.equals; returns null when no open
		// project matches.
		Iterator iter = mProjectArtifactList.iterator();
		while (iter.hasNext()) {
			ProjectArtifactItem prArt = (ProjectArtifactItem) iter.next();
			if (prArt.getProject().getProjectFolder().equals(file)) {
				return prArt;
			}
		}
		return null;
	}

	public ArtifactCategory getArtifactCategory(IArtifact artifact) {

		// Categories are taken from the owner's type. Returns null when the artifact has no owner,
		// or when no category has the owner's type as parent type and the artifact's type as type.
		if (artifact == null || artifact.getOwner() == null)
			return null;

		ArtifactCategory[] cats = getCategories(artifact.getOwner());

		if (cats == null || cats.length <= 0)
			return null;

		for (int i = 0; i < cats.length; i++) {
			if (cats[i].getParentType().equals(artifact.getOwner().getTypeID()) && cats[i].getTypeId().equals(artifact.getTypeID()))
				return cats[i];
		}
		return null;
	}

	public void addArtifactListener(ArtifactListener l) {
		// Registering the same listener twice has no effect.
		if (!mListeners.contains(l))
			mListeners.add(l);
	}

	public void removeArtifactListener(ArtifactListener l) {
		mListeners.remove(l);
	}

	/**
	 * Finds the removed file's artifact through ArtifactRetriever and tells every listener;
	 * nothing is sent when no artifact is found.
	 */
	private void notifyFileRemoved(WebProject project, File file) {
		IFileArtifact artifact = ArtifactRetriever.getArtifactByFile(file);
		if (artifact != null) {
			for (int i = 0; i < mListeners.size(); i++)
				((ArtifactListener) mListeners.get(i)).artifactRemoved(artifact);
		}
	}

	/**
	 * Works like notifyFileRemoved, but finds the type artifact by type name within the project.
	 */
	private void notifyTypeRemoved(WebProject project, LocatedType type) {
		TypeArtifact artifact = ArtifactRetriever.getArtifactByType(type.getTypeName(), project);
		if (artifact != null) {
			for (int i = 0; i < mListeners.size(); i++)
				((ArtifactListener) mListeners.get(i)).artifactRemoved(artifact);
		}
	}

	/**
	 * An artifact with a persistable reference is returned as it is; otherwise the retriever
	 * searches under its owner by type ID and name.
	 */
	public IArtifact getArtifact(IArtifactRetriever retriever, IArtifact artifact) throws ArtifactException {
		if (artifact.getPersistableRef() != null) {
			return artifact;
		} else {
			return retriever.findArtifact(artifact.getOwner(), artifact.getTypeID(), artifact.getName());
		}
	}

	/**
	 * Returns the retriever's collection itself, after removing children that the artifact's
	 * filters match under the children relation. Any Throwable is logged and gives the immutable
	 * empty list, as does a missing retriever.
	 */
	public Collection getArtifactChildren(IArtifact artifact) {
		try {
			IArtifactRetriever retriever = artifact.getProject().getArtifactRetriever();
			if (retriever != null) {
				Collection coll = retriever.getAllOwnedArtifacts(artifact, false);
				Collection filters = getArtifactFilters(artifact);
				if (filters == null || filters.size() == 0)
					return coll;
				if (coll != null && coll.size() > 0) {
					Iterator iter = coll.iterator();
					while (iter.hasNext()) {
						IArtifact refArtifact = (IArtifact) iter.next();
						if (matchFilters(filters, refArtifact, artifact, "children")) {
							iter.remove();
						}
					}
				}
				return coll;
			}
		} catch (Throwable e) {
			LogMgr.getUnhandledExceptionLogger().error(e);
		}
		return Collections.EMPTY_LIST;
	}

	public Collection getArtifactReferences(IArtifact artifact) {
		try {
			IArtifactRetriever retriever = artifact.getProject().getArtifactRetriever();
			if (retriever != null) {
				Collection coll = retriever.getArtifactReferences(artifact);
				Collection filters = getArtifactFilters(artifact);
				if (coll != null && coll.size() > 0) {
					Iterator iter = coll.iterator();
					while (iter.hasNext()) {
						LocatedReference ref = (LocatedReference) iter.next();
						// A reference is kept only if it is visible and no filter matches its
						// artifact under the reference relation; all others are removed from the
						// retriever's collection.
						if (ref.isVisible() && !matchFilters(filters, ref.getArtifact(), artifact, "reference")) {
							continue;
						} else {
							iter.remove();
						}
					}
				}
				return coll;
			}
		} catch (Throwable e) {
			LogMgr.getUnhandledExceptionLogger().error(e);
		}
		return Collections.EMPTY_LIST;
	}

	public Collection getArtifactReferers(IArtifact artifact) {
		try {
			IArtifactRetriever retriever = artifact.getProject().getArtifactRetriever();
			if (retriever != null) {
				Collection coll = retriever.getReferringArtifacts(artifact);
				Collection filters = getArtifactFilters(artifact);
				if (coll != null && coll.size() > 0) {
					Iterator iter = coll.iterator();
					while (iter.hasNext()) {
						LocatedReference ref = (LocatedReference) iter.next();
						// Same rule as getArtifactReferences, using the referrer relation.
						if (ref.isVisible() && !matchFilters(filters, ref.getArtifact(), artifact, "referrer")) {
							continue;
						} else {
							iter.remove();
						}
					}
				}
				return coll;
			}
		} catch (Throwable e) {
			LogMgr.getUnhandledExceptionLogger().error(e);
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * True as soon as any filter matches. With no filters nothing matches, so callers remove
	 * nothing.
	 */
	private boolean matchFilters(Collection filters, IArtifact artifact, IArtifact targetArtifact, String relation) {
		if (filters == null || filters.size() == 0)
			return false;

		Iterator iter = filters.iterator();
		while (iter.hasNext()) {
			IArtifactFilter filter = (IArtifactFilter) iter.next();
			if (filter.match(artifact, relation, targetArtifact)) {
				return true;
			}
		}
		return false;
	}

	public Collection getArtifactFilters(IArtifact artifact) {
		// The filters come from all metadata of the artifact's web app, not from its type. The set
		// drops duplicates by equals, so each filter is asked only once.
		ArtifactMetadata[] metadata = ArtifactMetadata.getAllArtifactMetada(artifact.getWebApp());
		Set result = new HashSet();
		for (int i = 0; i < metadata.length; i++) {
			Collection coll = metadata[i].getArtifactFilters();
			result.addAll(coll);
		}
		return result;
	}

	/**
	 * Sets the batch flag; endBacthModifications clears it and returns early when no batch is
	 * open.
	 */
	public void startBatchModifications() {
		inBatchModf = true;
	}

	public void endBacthModifications() {
		if (!inBatchModf)
			return;
		inBatchModf = false;
	}

	public void collectionStarted(WebProject project) {
	}

	/**
	 * Forwards the end of a project's collection to every listener; the global web variables flag
	 * is not passed on.
	 */
	public void collectionDone(WebProject project, boolean golbalWebVarsChange) {
		for (int i = 0; i < mListeners.size(); i++) {
			((ArtifactListener) mListeners.get(i)).collectionDone(project);
		}
	}

	/**
	 * Non-root file artifacts that lie outside every source folder and have no web app are hidden,
	 * and the event methods below drop events about them. Every other artifact counts as showable.
	 */
	private boolean isNotShowable(IArtifact artifact) {

		if (artifact instanceof IFileArtifact && !(artifact instanceof IRootArtifact)) {
			if (isSrcFile((IFileArtifact) artifact))
				return false;
			return (artifact.getWebApp() == null);
		}
		return false;
	}

	public void artifactRemoved(WebProject webProject, IArtifact oldArtifact) {
		if (isNotShowable(oldArtifact))
			return;
		for (int i = 0; i < mListeners.size(); i++) {
			((ArtifactListener) mListeners.get(i)).artifactRemoved(oldArtifact);
		}
	}

	public void artifactAdded(WebProject webProject, IArtifact newArtifact) {
		if (isNotShowable(newArtifact))
			return;
		for (int i = 0; i < mListeners.size(); i++) {
			((ArtifactListener) mListeners.get(i)).artifactAdded(newArtifact);
		}
	}

	public void artifactChanged(WebProject webProject, IArtifact artifact) {
		if (isNotShowable(artifact))
			return;
		for (int i = 0; i < mListeners.size(); i++) {
			((ArtifactListener) mListeners.get(i)).artifactChanged(artifact);
		}
	}

	/**
	 * TreeSet.add keeps an existing element with the same name, so the old item is removed first
	 * to let the new one replace it. Listeners then see the rebuilt project artifact as added.
	 */
	public void projectRebuilt(ProjectArtifact projectArtifact) {
		ProjectArtifactItem newItem = new ProjectArtifactItem(projectArtifact.getProject());
		mProjectArtifactList.remove(newItem);
		mProjectArtifactList.add(newItem);
		for (int i = 0; i < mListeners.size(); i++) {
			((ArtifactListener) mListeners.get(i)).artifactAdded(projectArtifact);
		}
	}

	/**
	 * Replaces the root item the same way, but announces a fresh ProjectArtifact built for the
	 * project rather than one from the retriever.
	 */
	public void projectStartRebuilt(WebProject webProject) {
		ProjectArtifactItem newItem = new ProjectArtifactItem(webProject);
		mProjectArtifactList.remove(newItem);
		mProjectArtifactList.add(newItem);

		for (int i = 0; i < mListeners.size(); i++) {
			((ArtifactListener) mListeners.get(i)).artifactAdded(new ProjectArtifact(webProject));
		}
	}

	/**
	 * Subscribes to the opened project's artifact collection, then adds a root item unless one
	 * with the same name already exists. New roots are announced with projectAdded and existing
	 * ones with projectChanged. A listener's Throwable is logged so that later listeners are still
	 * called.
	 */
	public void projectOpened(ProjectEvent event) {
		WebProject prj = ProjectManager.getProjectManager().getProject(event.getProjectFolder());
		if (prj == null)
			return;
		prj.addArtifactCollectionListener(this);

		ProjectArtifactItem newItem = new ProjectArtifactItem(prj);
		boolean added = true;
		if (!mProjectArtifactList.contains(newItem)) {
			mProjectArtifactList.add(newItem);
		} else {
			added = false;
		}

		for (int i = 0; i < mListeners.size(); i++) {
			try {
				if (added) {
					((ArtifactListener) mListeners.get(i)).projectAdded(prj);
				} else {
					((ArtifactListener) mListeners.get(i)).projectChanged(prj);
				}
			} catch (Throwable e) {
				LogMgr.getUnhandledExceptionLogger().error(e);
			}
		}
	}

	/**
	 * Only closes started by the user remove the root item; other close events leave the tree
	 * unchanged. The assert checks the removal only when assertions are enabled.
	 */
	public void projectClosed(ProjectEvent event) {
		if (event.isUserAction()) {
			ProjectArtifactItem artifactItem = getProjectArtifactItem(event.getProjectFolder());
			if (artifactItem != null) {
				boolean found = mProjectArtifactList.remove(artifactItem);
				assert (found);
				for (int i = 0; i < mListeners.size(); i++) {
					((ArtifactListener) mListeners.get(i)).projectRemoved(artifactItem.getProject());
				}
			}
		}
	}

	/**
	 * Creates the single controller on the first call; the constructor's listener registration
	 * happens at that moment.
	 */
	public static ArtifactController getArtifactController() {
		if (sController == null)
			sController = new ArtifactController();
		return sController;
	}

	private static ArtifactController sController = null;

	/**
	 * Turns on the dropping of file artifacts whose file is missing from artifact and category
	 * children.
	 */
	private static final boolean FILTER_MISSING_FILE = true;
	/**
	 * Prefix of the preference keys that store each xaminer filter's on or off state.
	 */
	public static final String XAMINER_FILTER_PREFIX = "XAMINER_FILTER_";
}
