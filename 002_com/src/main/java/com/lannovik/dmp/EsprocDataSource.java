/*
 * Hands out connections from a pool looked up by name in DataSourceFactory on every request,
 * without keeping a pool reference; both getConnection forms go through getDataSource, which fails
 * when the name has no pool.
 */
package com.lannovik.dmp;

import cn.hutool.core.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * 交给集算器的数据源: 每次使用时通过DataSourceFactory按名字取得连接池, 因此重新加载的连接池会被用上
 */
@NotProguard
public class EsprocDataSource extends AbstractDataSource {

    private final String dsName;
    private final DataSourceFactory dataSourceFactory;

    public EsprocDataSource(String dsName, DataSourceFactory dataSourceFactory) {
        this.dsName = dsName;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getDataSource().getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return getDataSource().getConnection(username, password);
    }

    private DataSource getDataSource() throws SQLException {
        // A missing pool raises SQLException here instead of a null reaching the getConnection
        // call.
        DataSource dataSource = dataSourceFactory.getDataSource(dsName);
        if (dataSource == null) {
            throw new SQLException(StrUtil.format("名字为{}的数据源没有找到相关配置", dsName));
        }
        return dataSource;
    }
}
