package com.lannovik.dmp;

import javax.sql.DataSource;

/**
 * Resolves a pool by name on every call, so a reloaded pool is picked up.
 */
public class DataSourceFactory {
    private final EnvironmentManager environmentManager;

    public DataSourceFactory(EnvironmentManager environmentManager) {
        this.environmentManager = environmentManager;
    }

    /**
     * 根据数据源名称获取对应的数据源
     */
    public DataSource getDataSource(String dsName) {
        // On a miss this builds and caches the pool. It returns null when no configuration exists.
        return environmentManager.getDataSource(dsName);
    }

}
