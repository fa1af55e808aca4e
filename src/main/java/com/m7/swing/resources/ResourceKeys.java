/*
 * Holds string constants that serve as keys, named for wizard buttons, editable lists, license
 * states, links, activation and registration dialogs, plus a few icon file names. It also builds
 * two dotted base names from this class's own name. The base names are worked out at call time, so
 * they follow the class if it moves to another package. The key strings themselves are fixed
 * literals.
 */
package com.m7.swing.resources;

import com.m7.util.ObjectUtil;

/**
 * All members are static and nothing needs an instance. Each public constant is a compile-time
 * constant, so Java copies its value into every class that reads it. A changed value takes effect
 * there only after those classes are recompiled.
 */
public class ResourceKeys
{
  //Wizard and editable list keys
    public static final String WIZARD_BACK="wizard.back";
    public static final String WIZARD_NEXT="wizard.next";
    public static final String WIZARD_FINISH="wizard.finish";
    public static final String WIZARD_OK="wizard.ok";
    public static final String WIZARD_CANCEL="wizard.cancel";
    public static final String WIZARD_HELP="wizard.help";
    public static final String EDITABLE_LIST_ADD="editable.list.add";
    public static final String EDITABLE_LIST_REMOVE="editable.list.remove";
    public static final String EDITABLE_LIST_EDIT="editable.list.edit";


    /**
     * These hold file names rather than keys: each ends in the .gif extension, so each names an
     * image file instead of a text entry.
     */
    public static final String ERROR_ICON="errorSmall.gif";
    public static final String WARNING_ICON="warningSmall.gif";
    public static final String INFO_ICON="infoSmall.gif";
    public static final String INSERT_ICON="insertSmall.gif";
    public static final String DELETE_ICON="deleteSmall.gif";
    public static final String HELP_ICON="helpSmall.gif";
    public static final String EMPTY_ICON="emptySmall.gif";

    //common errors
    public static final String EXPIRED = "l1";
    public static final String WRONG_KEY = "l2";


    //Product and license titles
    public static final String Struts_Prod="O1";
    public static final String Jsp_Prod="O2";
    public static final String Free_Prod="O3";
    public static final String Generic_Prod="O4";
    public static final String Jsf_Struts_Prod="O5";
    public static final String Jsf_Prod="O6";
    public static final String Studio_Prod="O7";
    public static final String NitroX_License="O8";
    public static final String NitroX_License_Error="O9";
    public static final String License_Title="O10";
    public static final String NitroX_License_Activated="O11";
    public static final String NitroX_Trial_License="O12";
    public static final String NitroX_Trial_License_Expired="O13";
    public static final String Wrong_NitroX_License="O14"; 


    public static final String NitroX_License_Inactive="O15";
    public static final String Unknown_License="O16";
    public static final String NitroX_License_Subscription_Expired="O17";
    public static final String NitroX_Free_Trial_License="O18";
    public static final String NitroX_Free_Trial_License_Expired="O19";

    //errors messages
    public static final String Wrong_Prod_Id="O30";
    public static final String Wrong_Serial_Number="O31";
    public static final String License_Exception="O32";
    public static final String License_status="O36";
    public static final String Activate_Message="O37";
    public static final String Deactivate_Message="O38";
    public static final String NitroX_Feature_Disable="O39";
    /**
     * A letter suffix makes a variant key: this value differs from its neighbour only by the
     * trailing a, yet it is a separate string that does not equal the unsuffixed one.
     */
    public static final String NitroX_Feature_Disable_WL="O39a";
    public static final String NitroX_Feature_Disable_detail="O40";
    public static final String NitroX_Feature_Disable_trial="O40a";

    /**
     * The b, c and d suffixes extend the same number again, giving three more distinct keys.
     */
    public static final String NitroX_Restart="O40b";
    public static final String NitroX_Restart_Message="O40c";
    public static final String NitroX_Restart2_Message="O40d";
    

    public static final String Html_free_activated="O41"; 
    public static final String Html_free_features="O42";
    public static final String Html_license_failed="O43";
    public static final String Html_activate="O44";
    public static final String Html_deactivate="O45";

    public static final String Html_free_important="O46"; 
    public static final String Html_free_expired_important="O47"; 
    public static final String Html_free_expired_important_text="O48";

    //Html messages
    public static final String Html_NitroX_License_Activated="O50";
    public static final String Html_NitroX_Trial_License="O51";
    public static final String Html_NitroX_Trial_License_Expired="O52";
    public static final String Html_Wrong_NitroX_License="O53";
    public static final String Html_NitroX_License_Inactive="O54";
    public static final String Html_NitroX_Subscription_Expired="O55";
    public static final String Html_NitroX_Trial_License_Days="O56";
    public static final String Html_NitroX_Trial_License_Expired_Date="O57";

    //Links
    public static final String NitroX_Link_Buy="O60";
    public static final String NitroX_Link_Renew="O61";
    public static final String NitroX_Link_Register="O62";
    public static final String NitroX_Link_Deactivate="O63";
    public static final String NitroX_Link_RegisterTrial="O64";
    public static final String NitroX_Link_ExtendTrial="O65";
    public static final String NitroX_Activate_Instruction="O66";
    public static final String NitroX_Activate_Instruction_Trial="O67";
    public static final String NitroX_Link_Free_Buy="O69";

    //dialogs
    public static final String Order_Id="O70";
    public static final String Serial_Number="O71";
    public static final String No_Order_Id="O73";
    public static final String No_Serial_Number="O74";
    public static final String Error_Order_Id="O75";
    public static final String Error_Serial_Number="O76";

    public static final String Error_Product_Serial_Number="O77";

    public static final String Error_License_Deactivate="O78";    

    public static final String Activate="O80";
    public static final String Close="O81";
    public static final String Remind_me_later="O82";

    //Activation Dialog
    public static final String AD_Activate="O90";
    public static final String AD_Deactivate="O91";
    public static final String AD_Message="O92";
    public static final String AD_Step1="O93";
    public static final String AD_Step2="O94";
    public static final String AD_Step3="O95";
    public static final String AD_Url="O96";
    
    //Activation Panel
    public static final String AD_Activation_Request="O97";
    public static final String AD_Activation_Text="O98";
    public static final String AD_Deactivation_Request="O99";
    public static final String AD_Deactivation_Text="O100";
    public static final String AD_Invalid_Text="O101";


    //Registration Product Dialog
    public static final String RTD_Message="O110";
    public static final String RTD_email="O111";
    public static final String RTD_first_name="O112";
    public static final String RTD_last_name="O113";
    public static final String RTD_company="O114";
    public static final String RTD_address1="O115";
    public static final String RTD_address2="O116";
    public static final String RTD_city="O117";
    public static final String RTD_country="O118";
    public static final String RTD_state="O119";
    public static final String RTD_zip_code="O120";
    public static final String RTD_phone="O121";

    
    /**
     * Both email checks have keys, one for an empty value and one for a malformed value; zip and
     * postal codes likewise have three keys each.
     */
    public static final String RTD_no_email="O125";
    public static final String RTD_invalid_email="O126";
    public static final String RTD_no_first_name="O127";
    public static final String RTD_no_last_name="O128";
    public static final String RTD_no_company="O129";
    public static final String RTD_no_address1="O130";    
    public static final String RTD_no_country="O132";
    public static final String RTD_no_state="O133";
    public static final String RTD_no_province="O134";    
    public static final String RTD_no_zip_code="O135";
    public static final String RTD_digits_zip_code="O136";
    public static final String RTD_invalid_zip_code="O137";
    public static final String RTD_no_postal_code="O138";
    public static final String RTD_digits_postal_code="O139";
    public static final String RTD_invalid_postal_code="O140";

    public static final String RTD_contact="0141";    
    public static final String RTD_dev_community="0145";
    public static final String RTD_time_frame="0146";
    public static final String RTD_no_time_frame="0147";

    public static final String RTD_request_now="O144"; 

    /**
     * Trial key and connection keys end this run of values, followed by the success and failure
     * pair.
     */
    public static final String RTD_trial_key="O150";
    public static final String RTD_copy_paste_key="O151";
    public static final String RTD_invalid_key="O152";
    public static final String RTD_enter_trial_key="O153";
    public static final String RTD_copy_paste_key_extend="O154";
    public static final String RTD_connect_message="O155";
    public static final String RTD_connect_extension_message="O156";
    public static final String RTD_trial_key_request="O157";    
    public static final String RTD_connect_step3="O158";    
    public static final String RTD_success="O160";
    public static final String RTD_failed="O161";


    //--------------------------------------------------------------------------

    private static final String RSRC_FILE_NAME="resources";
    private static final String RSRC_FILE_NAME2="resources2";

    /**
     * Returns the module name, a dot, then the first file name. The module name is computed on
     * each call by passing the fully qualified name of this class to ObjectUtil.getPackageName,
     * and nothing is cached between calls.
     */
    public static String baseName()
    {
	String moduleName = ObjectUtil.getPackageName(ResourceKeys.class.getName());
	return moduleName + "." + RSRC_FILE_NAME;
    }

     /**
      * Takes the same steps as baseName and differs only in the appended segment. The two results
      * therefore match up to the final dot.
      */
     public static String baseName2()
    {
	String moduleName = ObjectUtil.getPackageName(ResourceKeys.class.getName());
	return moduleName + "." + RSRC_FILE_NAME2;
    }

    /**
     * Gives callers the Class object itself, which, unlike the string names, also carries the
     * class loader that loaded this class.
     */
    public static Class baseClass()
    {
	return ResourceKeys.class;
    }
}
