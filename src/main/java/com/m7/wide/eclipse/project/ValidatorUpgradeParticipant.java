/*
 * Decides whether a project's stored WTP validation preferences need upgrading and, if so, merges
 * studio validators into the project's validator configuration. check reads the global and project
 * configuration plus the user build and manual lists saved under the project's validation
 * preferences node. It answers true when a mapped WTP validator is listed there but is not
 * enabled. prepare declares the preferences file as edited, and execute rebuilds the enabled,
 * build and manual validator lists by adding the globally enabled studio validator that each
 * listed WTP name maps to, then stores them. Both check and execute read the same preference lists
 * through getEnabledValidators.
 */
package com.m7.wide.eclipse.project;

import com.bea.workshop.common.upgrade.AbstractProjectUpgradeParticipant;
import com.bea.workshop.common.upgrade.IProjectUpgradeParticipant;
import com.m7.wide.eclipse.jstudio.PluginConfigurator;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.wst.validation.internal.ConfigurationManager;
import org.eclipse.wst.validation.internal.GlobalConfiguration;
import org.eclipse.wst.validation.internal.ProjectConfiguration;
import org.eclipse.wst.validation.internal.ValidatorMetaData;

public class ValidatorUpgradeParticipant extends AbstractProjectUpgradeParticipant
{
   /**
    * Preference keys in the project's validation node whose values hold the user's manual and
    * build validator lists; each is paired with its list name when read.
    */
   private final static String USER_MANUAL_PREFERENCE = "USER_MANUAL_PREFERENCE"; //$NON-NLS-1$
   private final static String USER_BUILD_PREFERENCE = "USER_BUILD_PREFERENCE"; //$NON-NLS-1$

   public ValidatorUpgradeParticipant()
   {
   }

   /**
    * Returns false as soon as the project is inaccessible, projects may not override the global
    * settings, or this project does not override. It then walks the build list and then the manual
    * list, stopping at the first name that decides. A studio name (a map value) yields false, and
    * a WTP name (a map key) that is not among the project's enabled validators yields true. For
    * example, build list [W] with W mapped to S and W not enabled gives true; if S came before W,
    * the answer would be false. Lists with neither kind of name fall through to false.
    */
   public boolean check(IProject project) throws CoreException
   {

      // Checks if the project is accessible
      if (!project.isAccessible())
      {
         return false;
      }

      try
      {
         // Check if project override is enabled in global configuration
         GlobalConfiguration config = new GlobalConfiguration(ConfigurationManager.getManager()
            .getGlobalConfiguration());
         if (!config.canProjectsOverride())
         {
            return false;
         }

         // Get project specific configuration
         ProjectConfiguration prjp = ConfigurationManager.getManager().getProjectConfiguration(project);

         // Check if WTP project specific configuration is enabled
         if (!prjp.doesProjectOverride())
         {
            return false;
         }

         // Check if any XML project based validation is enabled WTP 
         Map<String, String> wtpValidatorToStudioValidator = PluginConfigurator.getWTPToStudioValidatorNames();

         ValidatorMetaData[] enabledValidators = prjp.getEnabledValidators();

         // Unique names of the validators the project currently enables, used for quick membership
         // tests below.
         Set<String> validValidators = new HashSet<String>();
         for (ValidatorMetaData vmd : enabledValidators)
         {
            String uniqueName = vmd.getValidatorUniqueName();
            validValidators.add(uniqueName);
         }

         // If checking preferences returns any studio validators then return false
         String[] enabledBuildValidators = getEnabledValidators(project, USER_BUILD_PREFERENCE,
            "enabledBuildValidatorList"); //$NON-NLS-1$
         for (String uniqueName : enabledBuildValidators)
         {
            // Check to see if this needs to run
            if (wtpValidatorToStudioValidator.containsValue(uniqueName))
            {
               return false;
            }
            if (!validValidators.contains(uniqueName) && wtpValidatorToStudioValidator.containsKey(uniqueName))
            {
               return true;
            }
         }

         String[] enabledManualValidators = getEnabledValidators(project, USER_MANUAL_PREFERENCE,
            "enabledManualValidatorList"); //$NON-NLS-1$
         for (String uniqueName : enabledManualValidators)
         {
            // Check to see if this needs to run
            if (wtpValidatorToStudioValidator.containsValue(uniqueName))
            {
               return false;
            }
            if (!validValidators.contains(uniqueName) && wtpValidatorToStudioValidator.containsKey(uniqueName))
            {
               return true;
            }

         }

      }
      catch (InvocationTargetException x)
      {
         // Reflection failures from the configuration API are rethrown as a CoreException with an
         // error status that keeps the message and the cause.
         Status status = new Status(IStatus.ERROR, "com.bea.workshop.common.util", IStatus.ERROR, x.getMessage(), //$NON-NLS-1$
            x);
         throw new CoreException(status);
      }

      return false;
   }

   /**
    * Reads one stored list from the project-scoped preferences node. The value under prefName is
    * searched for enabledListName, and everything after that name, to the end of the string, is
    * split on ';'. A missing key, which comes back as the sentinel default, or an empty value
    * gives an empty array. For example, a value ending in enabledBuildValidatorListA;B yields [A,
    * B].
    */
   private String[] getEnabledValidators(IProject project, String prefName, String enabledListName)
   {
      IScopeContext projectContext = new ProjectScope(project);
      IEclipsePreferences prefs = projectContext.getNode("org.eclipse.wst.validation"); //$NON-NLS-1$
      if (prefs != null)
      {
         String storedConfiguration = prefs.get(prefName, "default_value"); //$NON-NLS-1$
         if (storedConfiguration == null || storedConfiguration.length() == 0
            || storedConfiguration.equals("default_value")) //$NON-NLS-1$
            return new String[0];
         int validationIndex = storedConfiguration.indexOf(enabledListName);
         String validation = storedConfiguration.substring(validationIndex + enabledListName.length(), storedConfiguration
            .length());
         return getStringAsEnabledValidatorUniqueNameArray(validation);
      }
      return new String[0];
   }

   private String[] getStringAsEnabledValidatorUniqueNameArray(String elements)
   {
      if (elements == null)
      {
         return new String[0];
      }
      // StringTokenizer skips empty tokens, so "A;;B;" yields two entries, and countTokens sizes
      // the array to match.
      StringTokenizer tokenizer = new StringTokenizer(elements, ";"); //$NON-NLS-1$
      String[] result = new String[tokenizer.countTokens()];
      int count = 0;
      while (tokenizer.hasMoreTokens())
      {
         String elem = tokenizer.nextToken();
         result[count++] = elem;
      }
      if (count != result.length)
      {
         String[] trimResult = new String[count];
         System.arraycopy(result, 0, trimResult, 0, count);
         return trimResult;
      }
      return result;
   }

   /* Returns a Map of studio validator name to corresponding Validator MetaData.
    */
   private Map<String, ValidatorMetaData> getGlobalVMD(Map<String, String> wtpToStudio) throws InvocationTargetException
   {
      // Builds the map by pairing each studio name among the map values with the globally enabled
      // validator of the same unique name. Names without such a validator are left out, so lookups
      // on the result may return null.
      GlobalConfiguration config = new GlobalConfiguration(ConfigurationManager.getManager().getGlobalConfiguration());

      ValidatorMetaData[] globalValidators = config.getEnabledValidators();
      Map<String, ValidatorMetaData> studioValidatorToVMD = new HashMap<String, ValidatorMetaData>();
      for (String studioName : wtpToStudio.values())
      {

         for (ValidatorMetaData vmd : globalValidators)
         {
            if (studioName.equals(vmd.getValidatorUniqueName()))
            {
               studioValidatorToVMD.put(studioName, vmd);
            }
         }
      }
      return studioValidatorToVMD;
   }

   /**
    * Declares the project's validation preferences file as the one resource that execute will
    * edit.
    */
   @Override
   protected void prepare(IProject project, Set<IProjectUpgradeParticipant.Action> actions) throws CoreException
   {
      actions
         .add(new IProjectUpgradeParticipant.Action(IProjectUpgradeParticipant.Action.Type.EDIT, project
            .getFile(".settings/org.eclipse.wst.validation.prefs"))); //$NON-NLS-1$

   }

   /**
    * Starts from the project's currently enabled validators and keeps each one's build and manual
    * flags. It then adds the studio validator mapped from each WTP name in the stored build and
    * manual lists, provided that studio validator is enabled globally. The contains checks keep
    * every list free of duplicates, so a validator in both stored lists appears once in the
    * enabled list and once in each mode list.
    */
   public void execute(IProject project, IProgressMonitor monitor) throws CoreException
   {
      try
      {
         ProjectConfiguration prjp = ConfigurationManager.getManager().getProjectConfiguration(project);
         ValidatorMetaData[] vmds = prjp.getEnabledValidators();
         List<ValidatorMetaData> enabledVmd = new ArrayList<ValidatorMetaData>();
         List<ValidatorMetaData> buildVmd = new ArrayList<ValidatorMetaData>();
         List<ValidatorMetaData> manualVmd = new ArrayList<ValidatorMetaData>();

         Map<String, String> wtpValidatorToStudioValidator = PluginConfigurator.getWTPToStudioValidatorNames();
         Map<String, ValidatorMetaData> studioValidatorToVMD = getGlobalVMD(wtpValidatorToStudioValidator);

         String[] enabledManualValidators = getEnabledValidators(project, USER_MANUAL_PREFERENCE,
            "enabledManualValidatorList"); //$NON-NLS-1$
         String[] enabledBuildValidators = getEnabledValidators(project, USER_BUILD_PREFERENCE,
            "enabledBuildValidatorList"); //$NON-NLS-1$

         // Add existing vmds
         for (ValidatorMetaData vmd : vmds)
         {
            enabledVmd.add(vmd);
            if (prjp.isBuildEnabled(vmd))
               buildVmd.add(vmd);
            if (prjp.isManualEnabled(vmd))
               manualVmd.add(vmd);
         }

         // Add studio validators from user preference that correspond to WTP set.
         for (String uniqueName : enabledBuildValidators)
         {
            String studioValidator = wtpValidatorToStudioValidator.get(uniqueName);
            if (studioValidator != null)
            {
               ValidatorMetaData vmdToAdd = studioValidatorToVMD.get(studioValidator);
               if (vmdToAdd != null)
               {
                  if (!enabledVmd.contains(vmdToAdd))
                     enabledVmd.add(vmdToAdd);
                  if (!buildVmd.contains(vmdToAdd))
                     buildVmd.add(vmdToAdd);
               }
            }
         }

         for (String uniqueName : enabledManualValidators)
         {
            String studioValidator = wtpValidatorToStudioValidator.get(uniqueName);
            if (studioValidator != null)
            {
               ValidatorMetaData vmdToAdd = studioValidatorToVMD.get(studioValidator);
               if (vmdToAdd != null)
               {
                  if (!enabledVmd.contains(vmdToAdd))
                     enabledVmd.add(vmdToAdd);
                  if (!manualVmd.contains(vmdToAdd))
                     manualVmd.add(vmdToAdd);
               }
            }
         }

         // The three merged lists replace the project's configuration, which is then passivated
         // and stored.
         prjp.setEnabledValidators(enabledVmd.toArray(new ValidatorMetaData[] {}));
         prjp.setEnabledManualValidators(manualVmd.toArray(new ValidatorMetaData[] {}));
         prjp.setEnabledBuildValidators(buildVmd.toArray(new ValidatorMetaData[] {}));
         prjp.passivate();
         prjp.store();
      }
      catch (InvocationTargetException x)
      {
         Status status = new Status(IStatus.ERROR, "com.bea.workshop.common.util", IStatus.ERROR, x.getMessage(), //$NON-NLS-1$
            x);
         throw new CoreException(status);
      }

   }

}
