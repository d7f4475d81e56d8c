/*
 * Supplies Spring with an F9DBAccess built from the YAML configuration named by
 * F9_DB_ACCESS_CONFIG_NAME: getObject reads that file into an F9DBAccessConfig, constructs the
 * access object from it and logs success.
 */
package com.syratec.core.db;

import com.syratec.foundation.db.F9DBAccess;
import com.syratec.foundation.db.F9DBAccessConfig;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.common.ConfigurationReader;

import org.springframework.beans.factory.FactoryBean;

public class DbAccessFactoryBean implements FactoryBean<F9DBAccess> {
    
    @Override
    public F9DBAccess getObject() throws Exception {
        
        //read F9DBAccessConfig
        final ConfigurationReader<F9DBAccessConfig> configReader = new ConfigurationReader<>(F9_DB_ACCESS_CONFIG_NAME, F9DBAccessConfig.class);
        // Any exception from reading the YAML propagates out of getObject, so no bean is created.
        final F9DBAccessConfig config = configReader.readFromYaml();
        
        final F9DBAccess dbAccess = new F9DBAccess(config);
        LOG.info("dbAccess was successfully started", new Object[]{});
        return dbAccess;
    }

    @Override
    public Class<?> getObjectType() {
        return F9DBAccess.class;
    }
    
    @Override
    public boolean isSingleton() {
        // Returning true lets Spring cache the first F9DBAccess and share it.
        return true;
    }
    
    private static final ILogger LOG = Log4jLogger.build(DbAccessFactoryBean.class);
    private static final String F9_DB_ACCESS_CONFIG_NAME = "dbaccess-config.yaml";
    
  
}
