/*
 * Resolves the local host name once, when the class loads, and substitutes it and two settable
 * values into strings. On Windows it asks InetAddress for the canonical host name; elsewhere it
 * runs the hostname command and reads the first output line, and either path falls back to
 * "localhost" on failure. replaceTokens reads the shared static fields, so setAppName and
 * setAppInstanceId must be called before any input carrying their tokens, or String.replace is
 * handed null and throws NullPointerException.
 */
package com.syratec.svc.base.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class HostAddressResolver {
    private static final Logger logger = Logger.getLogger(HostAddressResolver.class.getName());
    public static String OS_NAME_PROPERTY = "os.name";
    public static String HOST_NAME_PROPERTY = "hostname";
	private static String hostName;
	private static String appName;
	private static String appInstanceId;
	static {
		// The os.name property is lowercased so the Windows check matches any capitalization.
		String OS = System.getProperty(OS_NAME_PROPERTY).toLowerCase();		
			
		if (OS.indexOf("windows") > -1) {
			logger.debug("In windows environment");
			try {
				InetAddress addr = InetAddress.getLocalHost();
				hostName = addr.getCanonicalHostName();
			} catch(UnknownHostException e){
				logger.error("UTILS:: Cound not get the host name of the machine in windows. using localhost instead:: "
						+ e.getMessage());
				hostName = "localhost";
			}
		}
		else {
			logger.debug("In UNIX environment");
			Runtime run = Runtime.getRuntime();
	        Process proc;
			try {
				proc = run.exec(HOST_NAME_PROPERTY);    
		        BufferedReader input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		        hostName = input.readLine();
		        // The exit value only decides whether a debug line is logged; whatever line was
		        // read stays as the host name, even null when there was no output.
		        int exitVal = proc.waitFor();
		        if (exitVal == 0) {
		        	logger.debug("Host name using process " + hostName);
		        }
			} catch (Exception e) {
				logger.error("Cound not get the host name of the machine in UNIX. using localhost instead"
						+ e.getMessage());
				hostName = "localhost";
			}
		}

		logger.info("Host Name = [" + hostName + "]");
	}

	public static String getHostName() {
		return hostName;
	}
	
	public static String replaceTokens(String input) {
		if (input != null && input.indexOf("${HOST_NAME}") >= 0) {
			input = input.replace("${HOST_NAME}", hostName);
		}
		if (input != null && input.indexOf("localhost") >= 0) {
            input = input.replace("localhost", hostName);
        }
		if (input != null && input.indexOf("127.0.0.1") >= 0) {
            input = input.replace("127.0.0.1", hostName);
        }
		if (input != null && input.indexOf("${APP_NAME}") >= 0) {
			input = input.replace("${APP_NAME}", appName);
		}
		if (input != null && input.indexOf("${APP_INSTANCE_ID}") >= 0) {
			input = input.replace("${APP_INSTANCE_ID}", appInstanceId);
		}
		return input;
	}
	
	/**
	 * Sets the application name used for the ${APP_NAME} token.
	 * 
	 * @param appName
	 */
	public static void setAppName(final String appName) {
		HostAddressResolver.appName = appName;
	}
	
	/**
     * Sets the application instance id used for the ${APP_INSTANCE_ID} token.
     * 
     */
    public static void setAppInstanceId(final String appInstanceId) {
        HostAddressResolver.appInstanceId = appInstanceId;
    }

}
