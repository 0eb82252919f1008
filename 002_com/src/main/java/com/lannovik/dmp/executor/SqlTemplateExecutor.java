/*
 * Runs a Beetl SQL template against a named data source and converts the outcome to the requested
 * return type. execute gets a freshly built SQLManager from getSQLManager, which resolves the
 * DataSource through environmentManager and picks a dialect from the JDBC URL that
 * dataSourceConfigService stores for that name. The sqlType option chooses among a paged or
 * limited select, update or delete through executeUpdate, and a procedure call whose #{name}
 * markers are rewritten to JDBC placeholders. Select and procedure results pass through convert,
 * which maps a list or page result to a list, a row, a single value or a DataSetVo with columns
 * taken from the first row.
 */
package com.lannovik.dmp.executor;

import cn.hutool.core.lang.Dict;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.toolkit.JdbcUtils;
import com.lannovik.dmp.BizException;
import com.lannovik.dmp.EnvironmentManager;
import com.lannovik.dmp.entity.DataSourceConfigEntity;
import com.lannovik.dmp.enums.ReturnTypeEnum;
import com.lannovik.dmp.service.DataSourceConfigService;
import com.lannovik.dmp.vo.ColumnInfo;
import com.lannovik.dmp.vo.DataSetVo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.beetl.sql.core.ConnectionSource;
import org.beetl.sql.core.ConnectionSourceHelper;
import org.beetl.sql.core.DefaultNameConversion;
import org.beetl.sql.core.Interceptor;
import org.beetl.sql.core.SQLManager;
import org.beetl.sql.core.SQLManagerBuilder;
import org.beetl.sql.core.call.CallReady;
import org.beetl.sql.core.db.DB2SqlStyle;
import org.beetl.sql.core.db.DBStyle;
import org.beetl.sql.core.db.DamengStyle;
import org.beetl.sql.core.db.Gbase8sStyle;
import org.beetl.sql.core.db.H2Style;
import org.beetl.sql.core.db.KingbaseStyle;
import org.beetl.sql.core.db.MySqlStyle;
import org.beetl.sql.core.db.OpenGaussStyle;
import org.beetl.sql.core.db.Oracle12Style;
import org.beetl.sql.core.db.OracleStyle;
import org.beetl.sql.core.db.PostgresStyle;
import org.beetl.sql.core.db.SQLiteStyle;
import org.beetl.sql.core.db.SqlServer2012Style;
import org.beetl.sql.core.db.SqlServerStyle;
import org.beetl.sql.core.page.DefaultPageRequest;
import org.beetl.sql.core.page.PageRequest;
import org.beetl.sql.core.page.PageResult;
import org.beetl.sql.ext.DebugInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("sqlTemplateExecutor")
public class SqlTemplateExecutor implements IExecutor {

    private static final Logger log = LoggerFactory.getLogger(SqlTemplateExecutor.class);
    /**
     * Looked up in getSQLManager for the data source's JDBC URL, which decides the SQL dialect; an
     * unknown name ends in BizException.
     */
    @Resource
    private DataSourceConfigService dataSourceConfigService;

    /**
     * Supplies the DataSource for a data source name; set through the setter injection below.
     */
    private EnvironmentManager environmentManager;


    @Autowired
    public void setEnvironmentManager(EnvironmentManager environmentManager) {
        this.environmentManager = environmentManager;
    }

    @Override
    public String getName() {
        return "sql";
    }

    /**
     * Throws BizException for an sqlType other than select, update, delete or proc, which are
     * compared case-insensitively.
     */
    @Override
    public Object execute(ExecutorOptions executorOptions) throws Exception {
        // 1.用户传过来的参数,
        final Map<String, Object> param = executorOptions.getParam();
        // Wraps the caller's parameters in a Dict so the paging keys below can be defaulted and
        // read with type conversion; only the select branch uses it, while update, delete and proc
        // pass param directly.
        final Dict paramDict = new Dict(param);
        final String sqlType = executorOptions.getSqlType();
        final String sqlTemplate = executorOptions.getScript();
        final String dataSourceName = executorOptions.getDatasource();
        final ReturnTypeEnum returnType = executorOptions.getReturnType();
        /**
         * 如果是分页查询的话 limit 应该失效
         */
        final Integer limit = executorOptions.getLimit();
        // 1.判断sql类型
        // 2.判断是否是分页 默认不是分页 也就是单条语句
        // 2.1 如果是分页查询的话 默认是第一页 每页20条
        List<Map> list;
        // A new SQLManager is built on every call, so the data source lookup and dialect choice
        // happen each time.
        final SQLManager sqlManager = getSQLManager(dataSourceName);
        if (sqlType.equalsIgnoreCase("select")) {
            // Paging is off unless the caller sets _isPage_; when it is on, page 1 and size 20 are
            // the defaults, e.g. _isPage_=true with _pageNo_=3 requests rows 41 to 60.
            paramDict.putIfAbsent("_isPage_", false);
            Boolean isPage = paramDict.getBool("_isPage_");
            if (isPage) {
                paramDict.putIfAbsent("_pageNo_", 1);
                paramDict.putIfAbsent("_pageSize_", 20);
                int pageNo = paramDict.getInt("_pageNo_");
                int pageSize = paramDict.getInt("_pageSize_");
                // 创建一个PageRequest对象, 并设置页码和每页的数据数量
                PageRequest request = DefaultPageRequest.of(pageNo, pageSize);
                // 执行SQL操作, 传入SQL模板id, 数据类型和PageRequest对象
                PageResult pr = sqlManager.executePageQuery(sqlTemplate, Map.class, paramDict, request);
                // The limit option is ignored on this path; the page request alone bounds the
                // rows.
                return convert(pr, returnType);

            } else {
                // Without paging, a positive limit fetches at most that many rows starting from
                // the first; a null, zero or negative limit fetches every row.
                if (limit != null && limit > 0) {
                    list = sqlManager.execute(sqlTemplate, Map.class, paramDict, 1L, new Long(limit));
                } else {
                    list = sqlManager.execute(sqlTemplate, Map.class, paramDict);
                }
                return convert(list, returnType);
            }

        } else if (sqlType.equalsIgnoreCase("update")) {
            // Update and delete both return the affected-row count from executeUpdate and ignore
            // returnType and limit.
            return sqlManager.executeUpdate(sqlTemplate, param);
        } else if (sqlType.equalsIgnoreCase("delete")) {
            return sqlManager.executeUpdate(sqlTemplate, param);
        } else if (sqlType.equalsIgnoreCase("proc")) {
            List<Object> values = new LinkedList<>();
            StringBuffer tempWithQuestionMarks = new StringBuffer();
            // Example: "call p(#{a}, #{b})" with a=1 and b=2 becomes "call p(?, ?)" with values
            // [1, 2]; a marker whose value is null or absent stays in the text as written and adds
            // no value.
            Pattern pattern = Pattern.compile("#\\{(\\w+)}");
            Matcher matcher = pattern.matcher(sqlTemplate);

            while (matcher.find()) {
                String variableName = matcher.group(1);
                Object value = param.get(variableName);

                if (value != null) {
                    values.add(value);
                    // Values are collected in marker order so they line up with the ? positions.
                    matcher.appendReplacement(tempWithQuestionMarks, "?");
                }
            }
            matcher.appendTail(tempWithQuestionMarks);
            CallReady callReady = new CallReady(tempWithQuestionMarks.toString(), values.toArray());
            list = sqlManager.executeCall(callReady, Map.class);
            // The procedure returns all its rows; the limit is applied afterwards in memory.
            if (limit != null && limit > 0) {
                list = list.stream().limit(limit).collect(Collectors.toList());
            }
            return convert(list, returnType);
        } else {
            throw new BizException("未知的sql类型. 应该为: select update delete proc");
        }
    }

    /**
     * RAW always returns the input unchanged; otherwise a PageResult and a List are handled
     * separately, and any type not matched in its branch falls back to returning the input.
     */
    private Object convert(Object original, ReturnTypeEnum returnTypeEnum) {
        if (returnTypeEnum == ReturnTypeEnum.RAW) {
            return original;
        }
        if (original instanceof PageResult) {
            PageResult pageResult = (PageResult) original;
            if (returnTypeEnum == ReturnTypeEnum.LIST) {
                return pageResult.getList();
            } else if (returnTypeEnum == ReturnTypeEnum.MAP) {
                // MAP on a page returns the whole PageResult, so the caller keeps the paging
                // information along with the rows.
                return original;
            } else if (returnTypeEnum == ReturnTypeEnum.SIMPLE) {
                List list = pageResult.getList();
                if (!list.isEmpty()) {
                    return list.get(0);
                } else {
                    // An empty page under SIMPLE yields an empty list, while an empty list under
                    // SIMPLE in the other branch yields null.
                    return new ArrayList<>();
                }
            } else if (returnTypeEnum == ReturnTypeEnum.DATASET) {
                DataSetVo dataSetVo = new DataSetVo();
                List list = pageResult.getList();
                if (list.isEmpty()) {
                    return dataSetVo;
                } else {
                    // Columns come from the keys of the first row only, and no JDBC type is set on
                    // this path.
                    Map map = (Map) list.get(0);
                    List<ColumnInfo> columns = new ArrayList<>();
                    map.keySet().forEach((k) -> {
                        ColumnInfo columnInfo = new ColumnInfo();
                        columnInfo.setId(k.toString());
                        columnInfo.setName(k.toString());
                        columns.add(columnInfo);
                    });
                    dataSetVo.setColumns(columns);
                    dataSetVo.setDatas(list);
                }
                return dataSetVo;
            } else if (returnTypeEnum == ReturnTypeEnum.VOID) {
                return null;
            } else {
                return original;
            }
        } else {
            List list = (List) original;
            if (returnTypeEnum == ReturnTypeEnum.LIST) {
                return list;
            } else if (returnTypeEnum == ReturnTypeEnum.MAP) {
                if (list.isEmpty()) {
                    return new HashMap<>();
                } else {
                    return list.get(0);
                }
            } else if (returnTypeEnum == ReturnTypeEnum.SIMPLE) {
                if (list.isEmpty()) {
                    return null;
                } else {
                    // The row is cast to LinkedHashMap, whose iteration follows insertion order,
                    // so the first entry is taken as the value; a row with no entries falls
                    // through to return the whole list.
                    LinkedHashMap<String, Object> linkedHashMap = (LinkedHashMap<String, Object>) list.get(0);
                    Iterator<Map.Entry<String, Object>> iterator = linkedHashMap.entrySet().iterator();
                    if (iterator.hasNext()) {
                        Map.Entry<String, Object> entry = iterator.next();
                        return entry.getValue();
                    }
                }
            } else if (returnTypeEnum == ReturnTypeEnum.DATASET) {
                DataSetVo dataSetVo = new DataSetVo();
                if (list.isEmpty()) {
                    return dataSetVo;
                } else {
                    // 以第一行的列作为数据集的列
                    Map<String, Object> map = (Map<String, Object>) list.get(0);
                    List<ColumnInfo> columns = new ArrayList<>();
                    map.keySet().forEach((k) -> {
                        ColumnInfo columnInfo = new ColumnInfo();
                        columnInfo.setId(k);
                        columnInfo.setName(k);
                        // The type label comes from the first row's value only, so a null there
                        // gives "other" even if later rows hold numbers.
                        String type = getType(map.get(k));
                        columnInfo.setJdbcType(type);
                        columns.add(columnInfo);
                    });
                    dataSetVo.setColumns(columns);
                    dataSetVo.setDatas(list);
                }
                return dataSetVo;
            } else if (returnTypeEnum == ReturnTypeEnum.VOID) {
                return null;
            }
        }
        return original;
    }


    /**
     * 去掉注释后根据第一个单词判断sql类型
     *
     * @param sql
     * @return
     */
    public String determineSQLType(String sql) {
        if (sql == null || sql.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty or null SQL statement");
        }
        // Remove SQL comments
        sql = sql.replaceAll("(--.*?\\v)|(/\\*.*?\\*/)", "").trim();
        if (sql.isEmpty()) {
            throw new IllegalArgumentException("SQL statement only contains comments");
        }
        // Split the SQL statement into words using whitespace as the delimiter
        String firstWord = sql.split("\\s+")[0].toUpperCase();

        switch (firstWord) {
            case "SELECT":
                return "SELECT";
            case "UPDATE":
                return "UPDATE";
            case "DELETE":
                return "DELETE";
            case "CALL":
            case "EXEC":
            case "EXECUTE":
                return "Stored Procedure";
            default:
                throw new BizException("Unknown - The SQL statement is not recognized or not supported in this context");
        }
    }


    private SQLManager getSQLManager(String dataSourceName) {
        DataSource dataSource = null;
        // 检查dataSource是否为null
        dataSource = environmentManager.getDataSource(dataSourceName);
        if (dataSource == null) {
            try {
                dataSource = environmentManager.getDataSource(dataSourceName);
            } catch (Exception e) {
                log.error("从数据源[" + dataSourceName + "]中获取数据库连接失败");
                throw new BizException("无法连接数据库");
            }
        }
        // Every statement runs on this one DataSource.
        ConnectionSource source = ConnectionSourceHelper.getSingle(dataSource);
        SQLManagerBuilder builder = new SQLManagerBuilder(source);
        builder.setNc(new DefaultNameConversion());
        // The interceptor that logs each statement is added only when debug logging is on.
        if (log.isDebugEnabled()) {
            builder.setInters(new Interceptor[]{new DebugInterceptor()});
        }
        // Template statements start with "@" or "-- @", and the empty end delimiters make each
        // statement end at the end of its line.
        Properties properties = new Properties();
        properties.setProperty("DELIMITER_STATEMENT_START","@");
        properties.setProperty("DELIMITER_STATEMENT_END","");
        properties.setProperty("DELIMITER_STATEMENT_START2","-- @");
        properties.setProperty("DELIMITER_STATEMENT_END2","");
        builder.setBeetlPs(properties);
        // A name that EnvironmentManager resolved but that has no stored config still fails here
        // with BizException.
        DataSourceConfigEntity dataSourceConfig = dataSourceConfigService.getDataSourceConfig(dataSourceName);
        if(dataSourceConfig == null){
            throw new BizException("数据源[" + dataSourceName + "]不存在");
        }
        final String jdbcUrl = dataSourceConfig.getUrl();
        // The dialect follows the URL, e.g. a jdbc:mysql: URL gives MySqlStyle; a database type
        // not listed below leaves the builder's default style.
        DbType dbType = JdbcUtils.getDbType(jdbcUrl);
        DBStyle dbStyle = null;
        switch (dbType) {
            case H2:
                dbStyle = new H2Style();
                break;
            case MYSQL:
            case MARIADB:
                dbStyle = new MySqlStyle();
                break;
            case POSTGRE_SQL:
                dbStyle = new PostgresStyle();
                break;
            case ORACLE:
                dbStyle = new OracleStyle();
                break;
            case ORACLE_12C:
                dbStyle = new Oracle12Style();
                break;
            case SQL_SERVER:
                dbStyle = new SqlServer2012Style();
                break;
            case SQL_SERVER2005:
                dbStyle = new SqlServerStyle();
                break;
            case DB2:
                dbStyle = new DB2SqlStyle();
                break;
            case DM:
                dbStyle = new DamengStyle();
                break;
            case GBASE_8S:
                dbStyle = new Gbase8sStyle();
                break;
            case KINGBASE_ES:
                dbStyle = new KingbaseStyle();
                break;
            case OPENGAUSS:
                dbStyle = new OpenGaussStyle();
                break;
            case SQLITE:
                dbStyle = new SQLiteStyle();
                break;
            default:
                break;
        }
        if (dbStyle != null) {
            builder.setDbStyle(dbStyle);
        }

        return builder.build();
    }

    /**
     * Maps a value to a coarse type label for DataSetVo columns; java.sql.Date and Timestamp also
     * pass the java.util.Date test, and null gives "other".
     */
    private String getType(Object value) {
        if (value instanceof Number) {
            return "number";
        } else if (value instanceof String) {
            return "string";
        } else if (value instanceof Boolean) {
            return "boolean";
        } else if (value instanceof Date || value instanceof java.sql.Date || value instanceof Timestamp) {
            return "datetime";
        } else {
            return "other";
        }
    }

}
