/*
 * Reads the Combiner web service's own settings from the shared ServiceProperties lookup into
 * public fields. The constructor loads them once and turns a MissingResourceException into
 * OperationException. A later call to reloadProperties rereads every value but lets that exception
 * reach the caller unwrapped.
 */
package com.sysavio.ves.operation;

import com.sysavio.ves.util.ServiceProperties;

import java.util.MissingResourceException;

/**
 * Description: Handles the access to the System properties file for the Combiner
 *          WebService.
 *
 */

public class CombinerServiceProperties {
    // Data Members    
    public String editclExeFullPath = null;
    public String editclExeStartDirectory = null;
    /**
     * True only until the first load; afterwards it reflects the configured flag.
     */
    public boolean linuxEnvironment = true;
    public String templateProfileDirectory = null;
    public String templateProfileDefaultName = null;
    public String codePageExeFullPath = null;
    public String baseEditOptions = null;
    
    // Data Members for properties
    private String editclExeFullPathKey = "M2EditCL.Exe.Path";
    private String editclExeStartDirectoryKey = "M2EditCL.Exe.Start.Dir";
	private String linuxEnvironmentKey = "linuxEnvironment";
	private String templateProfileDirectoryKey = "Template.Profile.Directory";
	private String templateProfileDefaultNameKey = "Template.Profile.Default.Name";
	private String codePageExeFullPathKey = "codePageExeFullPath";
	private String baseEditOptionsKey = "baseEditOptions";
    
    public CombinerServiceProperties() throws OperationException {
    		try {
    			reloadProperties();
    		} catch (MissingResourceException exp) {
    			throw new OperationException("Error loading Combiner Webservice System Properties", exp);
    		}
    }

    /**
     * reloadProperties
     */
	public void reloadProperties() {
        editclExeFullPath = ServiceProperties.getString(editclExeFullPathKey).trim();
        editclExeStartDirectory = ServiceProperties.getString(editclExeStartDirectoryKey).trim();
        // Only the exact string "1" after trimming means Linux; "true", "yes" or "0" all give
        // false.
        linuxEnvironment = ServiceProperties.getString(linuxEnvironmentKey).trim().equals("1");
        templateProfileDirectory = ServiceProperties.getString(templateProfileDirectoryKey).trim();
        templateProfileDefaultName = ServiceProperties.getString(templateProfileDefaultNameKey).trim();
        codePageExeFullPath = ServiceProperties.getString(codePageExeFullPathKey).trim();
        // Unlike the other values this one is not trimmed, so any leading or trailing spaces reach
        // whoever uses the options.
        baseEditOptions = ServiceProperties.getString(baseEditOptionsKey);        
    }

}
