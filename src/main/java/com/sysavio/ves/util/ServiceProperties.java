/*
 * Exposes strings from the "service" resource bundle, which is loaded once when the class
 * initializes; the private constructor keeps it static-only.
 */
package com.sysavio.ves.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ServiceProperties {
	private static final String BUNDLE_NAME = "service";
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private ServiceProperties() {
	}

	/**
	 * Throws MissingResourceException when the bundle has no such key.
	 */
	public static String getString(String key) throws MissingResourceException {
		return RESOURCE_BUNDLE.getString(key);
	}
	
}
