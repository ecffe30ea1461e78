/*
 * Builds one shared configuration holder on first request. It holds properties read from
 * Combiner.properties on the classpath, then overridden key by key by a same-named file in the
 * working directory if one exists. It also holds a message bundle whose base name comes from the
 * messageBundle property. Callers go through getInstance and then read values with getProperty,
 * getProperties or getMessage.
 */
package com.sysavio.ves.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

public class Util {
    public static final String COMBINER_PROPERTIES_FILE = "Combiner.properties";
    private static Util instance = null;
    private ResourceBundle resourceBundle = null;
    private Properties combinerProperties = new Properties();
    public URL propertiesFileName;
    
    private Util() {
        try {
            // The system class loader is tried first and Util's own loader second.
            InputStream is = ClassLoader.getSystemResourceAsStream(COMBINER_PROPERTIES_FILE);
            if (is==null) {
                is = Util.class.getClassLoader().getResourceAsStream(COMBINER_PROPERTIES_FILE);
            }
           
            // Any failure here, including no resource found or no bundle name, lands in the catch
            // below, which prints the message and leaves resourceBundle null.
            combinerProperties.load(is);
            is.close();
            String bundleName = combinerProperties.getProperty("messageBundle");
            resourceBundle = ResourceBundle.getBundle(bundleName);
        
        } catch (Exception fe) {
            System.err.println(fe.getMessage());
        }
        
        // A properties file in the working directory overrides the bundled values
        FileInputStream fos = null;
        try {
        	fos = new FileInputStream(COMBINER_PROPERTIES_FILE);
        	Properties props = new Properties();
        	props.load(fos);
        	fos.close();
        	Enumeration<String> names = (Enumeration<String>) props.propertyNames();
        	while (names.hasMoreElements()) {
        		String propName = names.nextElement();
        		// Keys in the local file replace bundled values, and keys found only in the
        		// bundled file are kept.
        		combinerProperties.setProperty(propName, props.getProperty(propName));
        	}
        	return;	
		} catch (Exception e) {
			// No local override file; keep the bundled properties
		}
    }
    
    public static Util getInstance() {
        if (instance==null) {
            instance = new Util();
        }
        return instance;
    }
    
    public URL getResource(String name) {
        return Util.class.getClassLoader().getResource(name);
    }
    
    public String getProperty(String name) {
        return combinerProperties.getProperty(name);
    }
    
    /**
     * Returns the live object, so changes made by a caller show up in later getProperty results.
     */
    public Properties getProperties() {
        return combinerProperties;
    }
    
    public String getMessage(String key) {
        return resourceBundle.getString(key);
    }

    
}
