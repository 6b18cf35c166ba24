package com.dalretro.webapp;

/**
 * Base of the services that the web and React Native pages call.
 */
public class JSEventHelper {
}
