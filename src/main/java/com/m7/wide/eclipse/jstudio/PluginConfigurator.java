/*
 * Removes extensions from the Eclipse extension registry, and prunes server-core and
 * launch-manager caches, according to the current license status and product id. configure reads
 * the license status. An activated or trial status removes unlicensed webapp plugin extensions,
 * several WTP wizards, editors, validators and the Java builder, and listed or generic server,
 * runtime and launch types. Any other status removes every extension of the webapp plugins and of
 * the com.bea.workshop and com.bea.tuxedo namespaces. Registry removals go through
 * ExtensionPointUtil, while cached server, runtime and launch data are rewritten through
 * reflection on private fields. The validator maps are built once, lazily and under a lock, and
 * are shared read-only through two public getters.
 */
package com.m7.wide.eclipse.jstudio;

import com.bea.workshop.common.util.IOperation;
import com.bea.workshop.common.wtp.core.ServerUtil;
import com.m7.wide.eclipse.util.ExtensionPointUtil;
import com.m7.wide.license.ActivatedStatus;
import com.m7.wide.license.LicenseMgr;
import com.m7.wide.license.LicenseStatus;
import com.m7.wide.license.Master;
import com.m7.wide.license.TrialStatus;
import com.m7.wide.webapp.WebAppPluginMetaData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.internal.core.builder.JavaBuilder;
import org.eclipse.jst.j2ee.internal.wizard.EARComponentExportWizard;
import org.eclipse.jst.jsp.core.internal.validation.JSPDirectiveValidator;
import org.eclipse.jst.jsp.core.internal.validation.JSPELValidator;
import org.eclipse.jst.jsp.core.internal.validation.JSPJavaValidator;
import org.eclipse.jst.jsp.core.internal.validation.JSPValidator;
import org.eclipse.jst.jsp.ui.internal.wizard.NewJSPWizard;
import org.eclipse.jst.servlet.ui.internal.wizard.WebComponentExportWizard;
import org.eclipse.jst.servlet.ui.project.facet.WebProjectWizard;
import org.eclipse.ui.IStartup;
import org.eclipse.wst.dtd.core.internal.contentmodel.CMDocumentFactoryDTD;
import org.eclipse.wst.html.internal.validation.HTMLValidator;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.ResourceManager;
import org.eclipse.wst.server.core.internal.RuntimeType;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.internal.ServerType;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.xml.core.internal.validation.eclipse.Validator;

/**
 * Registered with both the workbench's early startup and server-core's startup; only the workbench
 * hook does any work.
 */
@SuppressWarnings({"unchecked", "deprecation", "nls"})
public class PluginConfigurator
	implements
		IStartup,
		org.eclipse.wst.server.core.internal.IStartup
{
	
	// Unique id of one of the two startup extensions that removePluginExtensions never removes;
	// the other is matched there by its literal string.
	private static final String COM_M7_NITROX_SERVER_STARTUP = "com.m7.nitrox.serverStartup";
	
	private static final String COM_M7_NITROX_UI_STARTUP = "com.m7.nitrox.uiStartup";
	
	private static final String ID_M7_NITROX = "com.m7.nitrox";
	
	// Namespaces that removeWLWExtensions spares when keepCommon is true; matched by exact string
	// equality, not by prefix.
	private static final String[] WLW_COMMON = { 
		  "com.bea.workshop.common.ui.palette", 
	      "com.bea.workshop.common.ui.propeditor",
	      "com.bea.workshop.wls.core",
	      "com.bea.workshop.wls.core.descriptors",
	      "com.bea.workshop.wls.core.wls10",
	      "com.bea.workshop.wls.core.wls9",
	      "com.bea.workshop.wls.ui",
	      "com.bea.workshop.common.wtp.core",
	      "com.bea.workshop.common.wtp.java.core",
	      "com.bea.workshop.common.wtp.java.ui",
	      "com.bea.workshop.common.wtp.core",
	      "com.bea.workshop.product.wjsp",
	      "com.bea.workshop.product.common",
	      "com.bea.workshop.product.wl.doc",
	      "com.bea.workshop.product.wl.beehive.doc",
	      "com.bea.workshop.product.wl.cheatsheets",
	      "com.bea.workshop.product.wl.samples"  
	      };
	
	// Namespaces that removeWLWExtensions never removes, whatever keepCommon is.
	private static final String[] WLW_PRODUCT = { 
		  "com.bea.workshop.product.wjsp",
		  "com.bea.workshop.product.wstudio",
		  };

    /*
     * Constant definitions for server-core
     */
    private static String[] serverTypesToRemove = { "org.eclipse.jst.server.tomcat.32",
							                    	"org.eclipse.jst.server.generic.weblogic81",
													"org.eclipse.jst.server.generic.weblogic90",
													"org.eclipse.jst.server.generic.weblogic92",
													"org.eclipse.jst.server.generic.jboss323",
													"org.eclipse.jst.server.generic.jboss4",
													"org.eclipse.jst.server.generic.jonas4",
													"org.eclipse.jst.server.generic.oracle1013",
													"org.eclipse.jst.servers.websphere.6"
													};
    
    // Runtime type ids removed from the registry and filtered out of the server-core caches;
    // removeDebuggerExtensions also turns them into lookup keys, as it does with
    // serverTypesToRemove.
    private static String[] runtimeTypesToRemove = {"org.eclipse.jst.server.tomcat.runtime.32",
						                        	"org.eclipse.jst.server.generic.runtime.weblogic81",
													"org.eclipse.jst.server.generic.runtime.weblogic90",
													"org.eclipse.jst.server.generic.runtime.weblogic92",
													"org.eclipse.jst.server.generic.runtime.jboss323",
													"org.eclipse.jst.server.generic.runtime.jboss4",
													"org.eclipse.jst.server.generic.runtime.jonas4",
													"org.eclipse.jst.server.generic.runtime.oracle1013",
													"org.eclipse.jst.server.generic.runtime.websphere.6"
													};

    // Allow list: when isWorkshopForWeblogicProd is true, only servers and server types whose ids
    // are listed here survive the cache rewrite.
    private static String[] wlsServerTypes = {"com.bea.wlw.server100",
	    									  "com.bea.wlw.server92", 
										      "com.bea.wstudio.weblogic.9", 
										      "com.bea.wstudio.weblogic.81",
										      "com.bea.wlw.server",
										      "org.eclipse.jst.server.generic.wlevs"
	    									  };
    
    // Runtime counterpart of wlsServerTypes, applied to runtime types and runtimes under the same
    // condition.
    private static String[] wlsRuntimeTypes = {"com.bea.weblogic92", 
	    									   "com.bea.weblogic100", 
											   "com.bea.wstudio.runtime.weblogic90", 
											   "com.bea.wstudio.runtime.weblogic81",
											   "com.bea.wlw.server.runtime",
											   "org.eclipse.jst.server.generic.runtime.wlevs"
	    									   };

	
	/**
	 * Plugin IDs for webapp extensions.
	 */
	final static String[] NITROX_WEBAPP_PLUGIN_IDS =
		{ "com.m7.nitrox.database",
			"com.m7.nitrox.ejb3",
			"com.m7.nitrox.hibernate",
			"com.m7.nitrox.icefaces",
			"com.m7.nitrox.jsf",
			"com.m7.nitrox.jsp",
			"com.m7.nitrox.jstl",
			"com.m7.nitrox.jwebapp",
			"com.m7.nitrox.kodo",
			"com.m7.nitrox.orm",
			"com.m7.nitrox.spring",
			"com.m7.nitrox.struts" };
    
	/**
	 * The Map, whose keys are the class names of the WTP validators to remove, and values are their
	 * replacements in J Studio Express.
	 */
	private static Map<String,String> wtpToStudioValidators = null;
	
	/**
	 * The Map, whose keys are WTP validator class names and values are the IDs of the plugins in
	 * which these validators are contributed.
	 */
	private static Map<String,String> wtpValidatorToPluginID = null;
	
	/**
	 * The attribute name for runtime type ids.
	 */
	protected static final String PROP_RUNTIME_TYPE_ID = "runtime-type-id";

  // Namespace whose "org.eclipse.jst.server.tomcat" server and runtime types are dropped from the
  // caches outside the allow-list branch; the same ids from other namespaces are kept.
  private static final String WTP_TOMCAT_PLUG_IN = "org.eclipse.jst.server.tomcat.core";
	
	
	/**
	 * The workbench no longer activates the plug-ins that it starts early, and the classes of this
	 * package do not activate it (MANIFEST.MF), so that WideApplication can set m7.launcher first.
	 */
	public void earlyStartup()
	{
		try {
			// START_TRANSIENT starts the bundle without changing its persistent autostart setting.
			org.eclipse.core.runtime.Platform.getBundle(ID_M7_NITROX).start(org.osgi.framework.Bundle.START_TRANSIENT);
		} catch (org.osgi.framework.BundleException e) {
			// A BundleException is only printed, so workbench startup carries on.
			e.printStackTrace();
		}
	}
	
	public void startup()
	{
	}
	
	
	/**
	 * Removes plugin extensions depending on the current license status.
	 */

	public void configure()
	{

      // Any status other than ActivatedStatus or TrialStatus, null included, fails both instanceof
      // tests and falls to the else branch.
      LicenseStatus status = LicenseMgr.getCurrentLicenseStatus();
      if (status instanceof ActivatedStatus || status instanceof TrialStatus){
        removeUnlicensedPluginExtensions();
        removeJavaBuilderExtension();
        removeJSPWizardExtension();
        removeDynamicWebProjectExtension();
        removeDebuggerExtensions();
        removeWTPValidators();
        removeStructuredTextEditor();
        removeDtdDocumentFactory();
        removeSpringIDEExtensions();
        removeEarExportWizardExtension();
        removeWarExportWizardExtension();
      }else {
        // In this branch no validator, editor, wizard, server or runtime pruning happens; only
        // plugin-owned extensions are removed.
        removeAllWebappExtensions();
      }
	}

	@SuppressWarnings({ "hiding", "nls" })
	private void removeUnlicensedPluginExtensions()
	{
		// An id in NITROX_WEBAPP_PLUGIN_IDS counts as licensed when the fragment id of some entry
		// in this metadata list equals it.
		List<WebAppPluginMetaData> licensedWebappPlugins = WebAppPluginMetaData.getAllMetaData("com.m7.webapp.java");
			List<String> eclipsePluginsToRemove = new ArrayList<String>();
			// Example: if the metadata lists only com.m7.nitrox.jsp and com.m7.nitrox.jsf, the
			// other ten of the twelve ids are queued for strict removal.
			for(	String curPluginId :NITROX_WEBAPP_PLUGIN_IDS)
			{
				boolean licensed = false;
				for (Iterator iter = licensedWebappPlugins.iterator(); iter.hasNext();)
				{
					WebAppPluginMetaData wapmd = (WebAppPluginMetaData) iter.next();
					if (curPluginId.equals(wapmd.getFragmentId()))
					{
						licensed = true;
						break;
					}
				}
				if (!licensed)
				{
					eclipsePluginsToRemove.add(curPluginId);
				}
			}
			// Strict mode removes only extensions whose simple id starts with the plugin id, never
			// the whole namespace.
			removePluginExtensions(eclipsePluginsToRemove, true);
		// should remove workshop extensions in free version
		if (isJspFreeProd()) {
			// With keepCommon true, namespaces in WLW_COMMON as well as WLW_PRODUCT are left in
			// place.
			removeWLWExtensions(true);
		}
		
	}

	@SuppressWarnings("nls")
    private boolean isJspFreeProd() {
		// True only when the product id is "0000" and the trial status for "0000" is not a
		// TrialStatus; any other product id returns false without a license lookup.
		if (Master.getProdId().equals("0000")) {	
			LicenseStatus freeStatus = LicenseMgr.getCurrentTrialLicenseStatus("0000");
			return !(freeStatus instanceof TrialStatus);
		}
		return false;
	}
	
	@SuppressWarnings("nls")
    private static boolean isWorkshopForWeblogicProd() {
		// Same shape as isJspFreeProd but keyed on product id "0006", with the trial lookup still
		// made for "0000"; its result switches the cache filters to the wls allow lists.
		if (Master.getProdId().equals("0006")) {	
			LicenseStatus freeStatus = LicenseMgr.getCurrentTrialLicenseStatus("0000");
			return !(freeStatus instanceof TrialStatus);
		}
		return false;
	}

	private void removePluginExtensions(List<String> pluginIds, boolean strictMatch)
	{
		// An empty list returns at once; each id is then handled on its own by the single-id
		// overload.
		if (pluginIds.isEmpty())
			return;
		for (String curPluginId : pluginIds)
		{
			removePluginExtensions(curPluginId, strictMatch);
		}
	}


	private void removeJavaBuilderExtension()
	{
		// Finds the builders extension whose builder/run element has its class attribute equal to
		// JavaBuilder, passing null as the contributor id; nothing is removed when the lookup
		// returns null.
		IExtension x = ExtensionPointUtil.findExtension("org.eclipse.core.resources.builders", null, "builder/run", "class",JavaBuilder.class.getName());
		if (x != null)
		{
			ExtensionPointUtil.removeExtention(x);
		}
	}

	private void removeJSPWizardExtension()
	{
		IExtension x = ExtensionPointUtil.findExtension("org.eclipse.ui.newWizards", null, "wizard", "class", NewJSPWizard.class.getName());
		if (x != null)
		{
			ExtensionPointUtil.removeExtention(x);
		}
	}

  private void removeEarExportWizardExtension()
  {
    // Same lookup-then-remove pattern as the JSP wizard, on the export wizards point; the WAR
    // export method below differs only in the class name.
    IExtension x = ExtensionPointUtil.findExtension("org.eclipse.ui.exportWizards", null, "wizard", "class",
                                                    EARComponentExportWizard.class.getName());
    if (x != null)
    {
      ExtensionPointUtil.removeExtention(x);
    }
  }
  private void removeWarExportWizardExtension()
  {
    IExtension x = ExtensionPointUtil.findExtension("org.eclipse.ui.exportWizards", null, "wizard", "class",
                                                    WebComponentExportWizard.class.getName());
    if (x != null)
    {
      ExtensionPointUtil.removeExtention(x);
    }
  }
  
  private void removeDynamicWebProjectExtension()
	{
		IExtension x = ExtensionPointUtil.findExtension("org.eclipse.ui.newWizards", null, "wizard", "class", WebProjectWizard.class.getName());
		if (x != null)
		{
			ExtensionPointUtil.removeExtention(x);
		}
	}

	private static void removeSpecificExtensions(List l)
	{
		// A null list is a no-op and null entries are skipped; any extension whose namespace
		// contains "com.m7.nitrox", such as com.m7.nitrox or com.m7.nitrox.jsp, is kept.
		if (l == null) return;
		for (int i = 0; i < l.size(); i++)
		{
			IExtension e = (IExtension)l.get(i);
			if (e != null && e.getNamespace().indexOf(ID_M7_NITROX) == -1)
			{
				ExtensionPointUtil.removeExtention(e);
			}
		}
	}


	/**
	 * Removes WTP validators from "org.eclipse.wst.validation.validator" extension point. The
	 * validators to remove are looked up at {@link PluginConfigurator#getWTPValidatorToPluginID()}.
	 */
	private static void removeWTPValidators()
	{
		// The plugin id, null for all but the XML validator, is passed unchanged to findExtension
		// as the contributor to search in.
		Map<String,String> wtpValidators = getWTPValidatorToPluginID();
		for (String wtpValidator :wtpValidators.keySet())
		{
			String pluginID = wtpValidators.get(wtpValidator);
			removeWTPValidator(wtpValidator, pluginID);
		}
	}

	/**
	 * @return The Map, whose keys are the class names of the WTP validators to remove, and values
	 * are their replacements in J Studio Express.
	 */
	public static Map<String,String> getWTPToStudioValidatorNames()
	{
		initWTPValidatorMaps();
		return wtpToStudioValidators;
	}
	
	/**
	 * @return The Map, whose keys are WTP validator class names and values are the IDs of the plugins in
	 * which these validators are contributed.
	 */
	public static Map<String,String> getWTPValidatorToPluginID()
	{
		initWTPValidatorMaps();
		return wtpValidatorToPluginID;
	}
	
	private static synchronized void initWTPValidatorMaps()
	{
		// Only the first map is null-checked: both maps are assigned together inside this
		// synchronized method, and both getters call it, so callers never see one built without
		// the other.
		if (wtpToStudioValidators == null)
		{
			// Seven validators are registered; four different WTP JSP validator classes share one
			// replacement, so the values repeat.
			wtpToStudioValidators = new HashMap<String,String>(7);
			wtpValidatorToPluginID = new HashMap<String,String>(7);
			
			String validatorName = JSPValidator.class.getName();
			wtpToStudioValidators.put(validatorName, "com.m7.wide.eclipse.project.JSPValidator");
			// A null plugin id is stored as a real map value, so get returns null both for these
			// entries and for keys that are absent.
			wtpValidatorToPluginID.put(validatorName, null);
			
			validatorName = "org.eclipse.jst.jsp.core.internal.validation.JSPBatchValidator";
			wtpToStudioValidators.put(validatorName, "com.m7.wide.eclipse.project.JSPValidator");
			wtpValidatorToPluginID.put(validatorName, null);
			
			validatorName = JSPELValidator.class.getName();
			wtpToStudioValidators.put(validatorName, "com.m7.wide.eclipse.project.JSPELValidator");
			wtpValidatorToPluginID.put(validatorName, null);
			
			validatorName = JSPDirectiveValidator.class.getName();
			wtpToStudioValidators.put(validatorName, "com.m7.wide.eclipse.project.JSPValidator");
			wtpValidatorToPluginID.put(validatorName, null);
			
			validatorName = JSPJavaValidator.class.getName();
			wtpToStudioValidators.put(validatorName, "com.m7.wide.eclipse.project.JSPValidator");
			wtpValidatorToPluginID.put(validatorName, null);
			
			validatorName = Validator.class.getName();
			wtpToStudioValidators.put(validatorName, "com.m7.wide.eclipse.project.XMLValidator");
			wtpValidatorToPluginID.put(validatorName, "org.eclipse.wst.xml.core");
			
			validatorName = HTMLValidator.class.getName();
			wtpToStudioValidators.put(validatorName, "com.m7.wide.eclipse.project.HTMLValidator");
			wtpValidatorToPluginID.put(validatorName, null);
			
			
			// Wrapped read-only only after filling, so callers of the public getters cannot change
			// the shared maps.
			wtpToStudioValidators = Collections.unmodifiableMap(wtpToStudioValidators);
			wtpValidatorToPluginID = Collections.unmodifiableMap(wtpValidatorToPluginID);
		}
	}

	
	private static void removeStructuredTextEditor(){
		List extensions = ExtensionPointUtil.findExtensions("org.eclipse.ui.editors", 
															"editor", 
															"class", 
															StructuredTextEditor.class.getName());
		// Only copies of the editor contributed from "org.eclipse.jst.jsp.ui" or
		// "org.eclipse.wst.html.ui" are removed; the same class registered by any other namespace
		// stays.
		if (extensions != null && extensions.size() != 0){
			for(int i=0; i<extensions.size(); i++){
				IExtension x = (IExtension) extensions.get(i);
				if ("org.eclipse.jst.jsp.ui".equals(x.getNamespace())){
					ExtensionPointUtil.removeExtention(x);
				}else if ("org.eclipse.wst.html.ui".equals(x.getNamespace())){
					ExtensionPointUtil.removeExtention(x);
				}
			}
		}
	}
	
	private static void removeWTPValidator(String className, String pluginId)
	{
		// Matches the class attribute of the validator/run element, with the search limited to
		// pluginId when one is given.
		IExtension x = ExtensionPointUtil.findExtension("org.eclipse.wst.validation.validator", pluginId, 
					"validator/run", "class", className);
		if (x != null)
		{
			ExtensionPointUtil.removeExtention(x);
		}
	}

	private void removeDebuggerExtensions(){
	    // Exact, case-sensitive match: only the system property value "true" keeps every server
	    // type, and then the method just clears the registry cache and returns.
	    boolean showGenericServers = "true".equals(System.getProperty("m7.showGenericServers"));
	    if (showGenericServers) {
			//reload extensions cache
			ExtensionPointUtil.clearRegistryCache();
	    	return;
	    }
	    
		// Used as a set: each listed id maps to "", so get(id) == null in the reload methods means
		// the id is not listed.
		HashMap listOfServerToRemove = new HashMap();
		for (int i = 0; i < serverTypesToRemove.length; i++) {
			listOfServerToRemove.put(serverTypesToRemove[i], "");
			   List exts = ExtensionPointUtil.findExtensionsByConfigElementId("org.eclipse.wst.server.core.serverTypes",
					   "serverType", serverTypesToRemove[i]);
			   removeSpecificExtensions(exts);
		  }
		HashMap listOfRuntimeToRemove = new HashMap();
		for (int i = 0; i < runtimeTypesToRemove.length; i++) {
			listOfRuntimeToRemove.put(runtimeTypesToRemove[i], "");
			   List exts = ExtensionPointUtil.findExtensionsByConfigElementId("org.eclipse.wst.server.core.runtimeTypes",
				   	   "runtimeType", runtimeTypesToRemove[i]);
			 removeSpecificExtensions(exts);	 
		 }

		 //org.eclipse.jst.server.generic removal
		 List exts = ExtensionPointUtil.findExtensionsByConfigElementId("org.eclipse.debug.core.launchConfigurationTypes",
				   	   	   "launchConfigurationType", "org.eclipse.jst.server.generic.core.ExternalLaunchConfigurationType");
		 // The generic-server launch configuration type, its two tab groups and its image are
		 // removed; the tab group and image lookups match on the type or configTypeID attribute
		 // rather than an element id.
		 removeSpecificExtensions(exts);
		 
		exts = ExtensionPointUtil.findExtensions("org.eclipse.debug.ui.launchConfigurationTabGroups", 
														   	"launchConfigurationTabGroup", 
															"type", "org.eclipse.jst.server.generic.core.ExternalLaunchConfigurationType");
		 removeSpecificExtensions(exts);
		 
		exts = ExtensionPointUtil.findExtensions("org.eclipse.debug.ui.launchConfigurationTabGroups", 
													   	"launchConfigurationTabGroup", 
														"type", "org.eclipse.jst.server.generic.core.launchConfigurationType");
		 removeSpecificExtensions(exts);
		 
		exts = ExtensionPointUtil.findExtensions("org.eclipse.debug.ui.launchConfigurationTypeImages", 
														   	"launchConfigurationTypeImage", 
															"configTypeID", "org.eclipse.jst.server.generic.core.launchConfigurationType");
		 removeSpecificExtensions(exts);

		 //org.eclipse.jst.server.tomcat removal
		 exts = ExtensionPointUtil.findExtensionsByConfigElementId("org.eclipse.debug.core.launchConfigurationTypes",
				   	   "launchConfigurationType", "org.eclipse.jst.server.tomcat.core.launchConfigurationType");
		 // The tomcat launch configuration type and its tab group are matched by element id.
		 removeSpecificExtensions(exts);

		 exts = ExtensionPointUtil.findExtensionsByConfigElementId("org.eclipse.debug.ui.launchConfigurationTabGroups",
			   	   "launchConfigurationTabGroup", "org.eclipse.jst.server.tomcat.ui.launchConfigurationTabGroup");
		 removeSpecificExtensions(exts);
		 
		 
		try {
			// The reload work runs as a server-core metadata operation; execute declares no
			// checked exceptions, so the reflective ones are wrapped in RuntimeException.
			IOperation op = new IOperation() {
				public void execute(IProgressMonitor monitor){
					try{
						// Resource manager first, then the ServerCore type lists; both use the
						// same two maps and the same keep rules.
						reloadResourceManager(listOfServerToRemove,listOfRuntimeToRemove);
						reloadServerCore(listOfServerToRemove,listOfRuntimeToRemove);
					}catch (Exception e){
						 throw new RuntimeException(e);
					 }
				}
			};
			ServerUtil.modifyServerCoreMetadata(op);

			//reset the launch manager's cached launch configuration data
			ILaunchManager launchMgr = DebugPlugin.getDefault().getLaunchManager();
			// Reflective reset: the types and index fields are set to null and the configurations
			// field to a new empty map; a field name that is not found throws and skips the resets
			// after it.
			Field fLaunchConfigurationTypes = launchMgr.getClass().getDeclaredField("fLaunchConfigurationTypes");
			fLaunchConfigurationTypes.setAccessible(true);
			fLaunchConfigurationTypes.set(launchMgr,null);

			Field fLaunchConfigurationIndex = launchMgr.getClass().getDeclaredField("fLaunchConfigurationIndex");
			fLaunchConfigurationIndex.setAccessible(true);
			fLaunchConfigurationIndex.set(launchMgr,null);

			Field fLaunchConfigurations = launchMgr.getClass().getDeclaredField("fLaunchConfigurations");
			fLaunchConfigurations.setAccessible(true);
			fLaunchConfigurations.set(launchMgr, new HashMap(10));
			
		} catch (Exception e1) {
			// Any failure in this try block, including a RuntimeException if one escapes the
			// operation, is only printed, and the method goes on to the product check.
			e1.printStackTrace();
		}
		
		//Workshop for WebLogic - remove other runtime type
		if (Master.getProdId().equals("0006")) {
				// For product id "0006" only, the runtime type extension with this id is also
				// removed from the registry.
				IExtension x = ExtensionPointUtil.finExtensionById(
						"org.eclipse.wst.server.core.runtimeTypes",
						"com.m7.nitrox.serverdef.runtimeTypes.other");
				if (x != null) {
					ExtensionPointUtil.removeExtention(x);
				}
		}
	}
	
	private void reloadServerCore(HashMap listOfServerToRemove, HashMap listOfRuntimeToRemove) throws NoSuchFieldException, IllegalAccessException{
		// The public getters run first, as the init note marks, so the private static lists read
		// below have been loaded.
		ServerCore.getRuntimeTypes(); 
		ServerCore.getServerTypes();//init
		boolean isWorkshopForWeblogic = isWorkshopForWeblogicProd();

		//reload server types
		Field serverTypesFld = ServerCore.class.getDeclaredField("serverTypes"); 
		serverTypesFld.setAccessible(true);
		// A null field skips the server type rewrite.
		List<ServerType> serverTypes = (List<ServerType>)serverTypesFld.get(null);
		if (serverTypes != null) {
			ArrayList cloneServerTypes = new ArrayList();
			for (Iterator it = serverTypes.iterator(); it.hasNext();) {
					ServerType serverType = (ServerType) it.next();
					String id = serverType.getId();
					// Keep rules: listed ids are dropped. When isWorkshopForWeblogic is true, only
					// ids in wlsServerTypes are kept. Otherwise ids starting with
					// "org.eclipse.jst.server.tomcat" are dropped when contributed by
					// WTP_TOMCAT_PLUG_IN, and every other type is kept.
					if (listOfServerToRemove.get(id) == null){    	 
						if (isWorkshopForWeblogic) {
							if (strInList(id,wlsServerTypes)) {
								cloneServerTypes.add(serverType);
							}
						} else { //on tomcat we need to be agressive
						    // Example outside the allow-list branch: tomcat.32, a tomcat type from
						    // org.eclipse.jst.server.tomcat.core and one other type leave a list
						    // of one. The first is in the removal map; the second is dropped here
						    // by namespace.
						    if (id.indexOf("org.eclipse.jst.server.tomcat") == 0) {
						    	String ns = serverType.getNamespace();
						    	if (ns.equals(WTP_TOMCAT_PLUG_IN)) {
						    		continue; 
						    	}
						    }
							cloneServerTypes.add(serverType);
						}
					}
			  }
			  // The field is replaced only when something was dropped; otherwise ServerCore keeps
			  // its own list object.
			  if (cloneServerTypes.size() != serverTypes.size()) {
				  serverTypesFld.set(null, cloneServerTypes);
			 }
	    }
		
		//reload runtime types
		Field runtimeTypesFld = ServerCore.class.getDeclaredField("runtimeTypes"); 
		runtimeTypesFld.setAccessible(true);
		List<RuntimeType> runtimeTypes = (List<RuntimeType>)runtimeTypesFld.get(null);
		if (runtimeTypes != null) {
			ArrayList cloneRuntimeTypes = new ArrayList();
			for (Iterator it = runtimeTypes.iterator(); it.hasNext();) {
					RuntimeType runtimeType = (RuntimeType) it.next();
					String id = runtimeType.getId();
					// Same keep rules as for server types, using runtimeTypesToRemove and
					// wlsRuntimeTypes.
					if (listOfRuntimeToRemove.get(id) == null){    	 
						 if (isWorkshopForWeblogic) {
							 if (strInList(id,wlsRuntimeTypes)) {
								 cloneRuntimeTypes.add(runtimeType);
							 }
						 } else {//on tomcat we need to be agressive
							   if (id.indexOf("org.eclipse.jst.server.tomcat") == 0) {
							    	String ns = runtimeType.getNamespace();
							    	if (ns.equals(WTP_TOMCAT_PLUG_IN)) {
							    		continue; 
							    	}
							    }
							 cloneRuntimeTypes.add(runtimeType);
						 }
						
					}
			 }
			 if (cloneRuntimeTypes.size() != runtimeTypes.size()) {
					runtimeTypesFld.set(null, cloneRuntimeTypes);
			 }
		}
	}
	
	private void reloadResourceManager(HashMap listOfServerToRemove,HashMap listOfRuntimeToRemove) throws NoSuchFieldException, IllegalAccessException{
		boolean isWorkshopForWeblogic = isWorkshopForWeblogicProd();
		// getInstance runs first so the singleton exists before the private instance field is
		// read; if that field is still null the method returns without changes.
		ResourceManager.getInstance(); //init resmgr
		Field resMgrIns = ResourceManager.class.getDeclaredField("instance"); 
		resMgrIns.setAccessible(true);
		ResourceManager resMgr = (ResourceManager)resMgrIns.get(null);
		if (resMgr == null) {
			return;
		}
			
		//reload runtimes
	    ArrayList cloneRuntimeList = new ArrayList();
		IRuntime[] resRuntimes = resMgr.getRuntimes();
		for (int i = 0; i < resRuntimes.length; i++) {
				org.eclipse.wst.server.core.internal.Runtime rt = (org.eclipse.wst.server.core.internal.Runtime)resRuntimes[i];
                // Runtimes are matched by their runtime-type-id attribute; a runtime without that
                // attribute is always dropped, as is a server without server-type-id below.
                String id = rt.getAttribute(PROP_RUNTIME_TYPE_ID, (String)null);
                if (id != null && listOfRuntimeToRemove.get(id) == null) {
                	if (isWorkshopForWeblogic) {
                		if (strInList(id,wlsRuntimeTypes)) {
                			cloneRuntimeList.add(resRuntimes[i]);
                		} 	
                	} else { //on tomcat we need to be agressive
						 if (id.indexOf("org.eclipse.jst.server.tomcat") == 0) {
						    	// For tomcat ids the contributing namespace is taken from the
						    	// runtime's type, not from the runtime itself.
						    	RuntimeType runtimeType = (RuntimeType)rt.getRuntimeType();
						    	String ns = runtimeType.getNamespace();
						    	if (ns.equals(WTP_TOMCAT_PLUG_IN)) {
						    		continue; 
						    	}
						    }
                		 cloneRuntimeList.add(resRuntimes[i]);
               	  }
                }
		}
		// Unlike reloadServerCore, the runtimes and servers fields are always replaced, even when
		// nothing was filtered out.
		Field resRuntimesFld = ResourceManager.class.getDeclaredField("runtimes"); 
		resRuntimesFld.setAccessible(true);
		resRuntimesFld.set(resMgr, cloneRuntimeList);
			
		//reload servers
	    ArrayList cloneServerList = new ArrayList();
		IServer[] resServers = resMgr.getServers();
		for (int i = 0; i < resServers.length; i++) {
			   Server srv = (Server)resServers[i];
			   String id = srv.getAttribute("server-type-id", (String)null);
                if (id != null && listOfServerToRemove.get(id) == null) {
                	if (isWorkshopForWeblogic) {
                		if (strInList(id,wlsServerTypes)) {
                			cloneServerList.add(resServers[i]);
                		} 	
                	} else { //on tomcat we need to be agressive
					    if (id.indexOf("org.eclipse.jst.server.tomcat") == 0) {
						    ServerType st = (ServerType)srv.getServerType();
						    String ns = st.getNamespace();
						    if (ns.equals(WTP_TOMCAT_PLUG_IN)) {
						    	continue;
						    }
					    }
					    cloneServerList.add(resServers[i]);
               	  }
                }
        }
		Field resServersFld = ResourceManager.class.getDeclaredField("servers"); 
		resServersFld.setAccessible(true);
		resServersFld.set(resMgr, cloneServerList);

	}
	
	private boolean strInList(String str, String[] list) {
		// Exact, case-sensitive match by linear scan; str must be non-null since equals is called
		// on it.
		for(String s : list) {
			if (str.equals(s)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes the extensions that are owned by the plugin whose ID is $pluginId, except the
	 * nitrox startup extensions. With $strictMatch only extensions whose simple ID starts with
	 * $pluginId are removed, and matching extensions owned by com.m7.nitrox are removed too.
	 * 
	 * @param pluginId The ID of the owner plugin of the extensions to remove.
	 */
	private void removePluginExtensions(String pluginId, boolean strictMatch)
	{
		IExtensionRegistry reg = org.eclipse.core.runtime.Platform.getExtensionRegistry();
		IExtension[] extensions = reg.getExtensions(pluginId);
		for (int i = 0; i < extensions.length; i++) {
			IExtension x = extensions[i];
			String xid = x.getSimpleIdentifier();
			// In strict mode an extension with a null simple id is never removed.
			if (!strictMatch || xid!= null && xid.startsWith(pluginId))
			{
				// The startup extensions are declared with the ids "com.m7.nitrox.uiStartup" and
				// "com.m7.nitrox.serverStartup": those are their unique ids, since the registry
				// takes a dotted id's prefix as its namespace.
				String uid = x.getUniqueIdentifier();
				if(!"com.m7.nitrox.uiStartup".equals(uid) && !COM_M7_NITROX_SERVER_STARTUP.equals(uid) )
				ExtensionPointUtil.removeExtention(x);
			}
		}
		
        if (strictMatch) {
    		IExtension[] extensions2 = reg.getExtensions(ID_M7_NITROX);
    		for (int i = 0; i < extensions2.length; i++) {
    			IExtension x = extensions2[i];
    			String xid = x.getSimpleIdentifier();
    			if (xid!= null && xid.startsWith(pluginId))
    			{
    				// In the com.m7.nitrox namespace the startup exclusion compares the simple id,
    				// not the unique id, with the two startup ids.
    				if (!xid.equals("com.m7.nitrox.uiStartup") && !xid.equals("com.m7.nitrox.serverStartup")) {
    					ExtensionPointUtil.removeExtention(x);
    				}
    			}
    		}
        }
	}
	
  private void removeDtdDocumentFactory() {
    IExtension x = ExtensionPointUtil.findExtension("org.eclipse.wst.xml.core.documentFactories", null, "factory",
                                                    "class", CMDocumentFactoryDTD.class.getName());
    if (x != null) {
      ExtensionPointUtil.removeExtention(x);
    }
  }
  
  private void removeSpringIDEExtensions(){
    // Does nothing unless webapp metadata of type "com.m7.webapp.plugin.spring" exists; then one
    // new-project wizard and two popup menu contributions, matched by class or id, are removed.
    if(WebAppPluginMetaData.getMetaDataByType("com.m7.webapp.plugin.spring") == null){
     return;  
    }
    
    IExtension x = ExtensionPointUtil.findExtension("org.eclipse.ui.newWizards", null, "wizard", "class", "org.springframework.ide.eclipse.beans.ui.wizards.NewSpringProjectWizard");
    if (x != null){
      ExtensionPointUtil.removeExtention(x);
    }
    x = ExtensionPointUtil.findExtension("org.eclipse.ui.popupMenus", null, "objectContribution", "id", "org.springframework.ide.eclipse.ui.actions.nonSpringProject");
    if (x != null){
      ExtensionPointUtil.removeExtention(x);
    }
    x = ExtensionPointUtil.findExtension("org.eclipse.ui.popupMenus", null, "objectContribution", "id", "org.springframework.ide.eclipse.beans.ui.actions.springProject");
    if (x != null){
      ExtensionPointUtil.removeExtention(x);
    }
}
  
	/**
	 * Removes all extensions that are owned by webapp plugins.
	 */
    private void removeAllWebappExtensions() {
    	// Non-strict: every extension of com.m7.nitrox and of each webapp plugin is removed,
    	// except the two startup extensions.
    	removePluginExtensions(ID_M7_NITROX, false); //remove nitrox (com.m7.nitrox) plugin
        for(String curPluginId : NITROX_WEBAPP_PLUGIN_IDS)
        {
			removePluginExtensions(curPluginId, false);
		}
		// With keepCommon false, only the WLW_PRODUCT namespaces survive among the matching ones.
		removeWLWExtensions(false);
	}

	private void removeWLWExtensions(boolean keepCommon) {
		IExtensionRegistry reg = org.eclipse.core.runtime.Platform.getExtensionRegistry();
		// Scans every namespace in the registry; a namespace qualifies only by the prefix
		// com.bea.workshop or com.bea.tuxedo.
		String[] namespaces = reg.getNamespaces();
		for (String namespace : namespaces) {
			if (namespace.startsWith("com.bea.workshop") || 
				namespace.startsWith("com.bea.tuxedo")) {
				if (!strInList(namespace, WLW_PRODUCT)) {	
					// Example: com.bea.workshop.wls.core is removed when keepCommon is false and
					// kept when it is true; com.bea.workshop.product.wjsp is kept either way,
					// since WLW_PRODUCT is checked first.
					if(!keepCommon || keepCommon && !strInList(namespace, WLW_COMMON) )
						removePluginExtensions(namespace, false);					
				}	
			}
		}
	}

}
