/*
 * Servlet context listener that ties the web container's start and stop to the Spring bean named
 * lifeCycleManager. On start it fetches that bean from the root web application context and
 * reports the start time. On stop it reports shutdown, stops the MySQL connector's cleanup thread,
 * deregisters the visible JDBC drivers and waits five seconds. Every failure is logged and
 * swallowed, so the container's own lifecycle goes on.
 */
package com.syratec.core.lifecycle;

import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.mysql.cj.jdbc.AbandonedConnectionCleanupThread;

import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class ContextListener implements ServletContextListener {
	
    private static final ILogger LOG = Log4jLogger.build(ContextListener.class);
    
    private ILifeCycleManager lifeCycleManager;

    public ContextListener() {
        LOG.info("constructor");
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
    	
        LOG.info("contextInitialized(sce='<>')", sce);
        try {
    		// Returns null when no root context is bound to this class loader; the resulting
    		// exception is caught and logged.
    		WebApplicationContext context = ContextLoader.getCurrentWebApplicationContext();
        	lifeCycleManager = (ILifeCycleManager)context.getBean("lifeCycleManager");
        	lifeCycleManager.appStarted(System.currentTimeMillis());
        } catch(Throwable t) {
        	LOG.catching(t);
        } 
        LOG.infoExit("contextInitialized returns", null);
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        LOG.info("contextDestroyed(sce='<>')", sce);
        try {
	    	// Runs first. If it throws, the failure is logged and the driver cleanup and the
	    	// sleep below still run.
	    	try {
	    		// If contextInitialized failed before setting the field, this throws
	    		// NullPointerException, which the catch just below logs.
	    		lifeCycleManager.shutdown(System.currentTimeMillis());
	    	} catch (Throwable t) {
	    		LOG.catching(t);
	    	}

	    	try {
	    	  AbandonedConnectionCleanupThread.checkedShutdown();
	    	} catch (Throwable e) {
	    	  //ignore; what can we do?
	    	}

	        // Only drivers visible to this class loader are returned; each is deregistered in its
	        // own try, so one failure does not stop the rest.
	        Enumeration<Driver> drivers = DriverManager.getDrivers();

	        while (drivers.hasMoreElements()) {
	            Driver driver = drivers.nextElement();   
                try {                   
                    DriverManager.deregisterDriver(driver);
                } catch (Throwable e) {
                	//ignore; what can we do?
                }
	        }
	        
	        // Blocks the shutdown thread for five seconds; an interrupt ends it early and reaches
	        // the outer catch.
	        Thread.sleep(5000);	        
        } catch(Throwable t) {
        	LOG.catching(t);
        }
        LOG.infoExit("contextDestroyed returns", null);
    }
}
