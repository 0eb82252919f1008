/*
 * Holds one row of the dmp_datasource_config table as a mutable bean. MyBatis-Plus maps each field
 * to the column named in its @TableField, with id as the key, and Swagger annotations describe the
 * same fields for the API schema. Connection settings (URL, driver, credentials), SQL-generation
 * and charset flags, and connection-pool sizes sit side by side. Field initializers give the flags
 * and pool settings non-null defaults, so a freshly constructed instance already carries usable
 * values. Every accessor is a plain get or void set, with no validation or copying.
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

@TableName("dmp_datasource_config")
@Schema(description = "数据源配置")
@NotProguard
public class DataSourceConfigEntity implements Serializable {

	/**
	 * Kept fixed so serialized instances stay readable across compatible class changes; changing
	 * it makes previously serialized objects fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	@TableId("id")
	@Schema(description = "主键")
	private String id;

	@TableField("name")
	@Schema(description = "数据源名称", required = true)
	private String name;

	@Schema(description = "jdbc URL地址", required = true)
	@TableField("url")
	private String url;

	@Schema(description = "驱动程序")
	@TableField("driver")
	private String driver;

	/**
	 * The database kind is held as a String, so a code such as MYSQL's 10 is stored as the text
	 * "10" and any numeric comparison needs parsing first.
	 */
	@Schema(description = "表示数据库类型编号(UNKNOWN:0; ORACLE:1; SQLSVR:2; SYBASE:3; SQLANY:4; INFMIX:5; FOXPRO:6; ACCESS:7; FOXBAS:8; DB2:9; MYSQL:10; KINGBASE:11; DERBY:12; HSQL:13; TERADATA:14; POSTGRES:15; DATALOGIC:16; IMPALA:17; DBOne：20; ESSBASE:101;)")
	@TableField("type")
	private String type;

	@Schema(description = "用户名")
	@TableField("username")
	private String username;
	
	@Schema(description = "密码")
	@TableField("password")
	private String password;


	/**
	 * New instances start at 1000, but the field is a boxed Integer, so setBatchSize(null) stores
	 * null and unboxing that value to int throws NullPointerException.
	 */
	@Schema(description = "批处理大小")
	@TableField("batch_size")
	private Integer batchSize = 1000;
	
	/**
	 * Every Boolean flag here defaults to false except enabled, which defaults to true; being
	 * boxed, each one can still be set to null, so unboxing without a null check can throw.
	 */
	@Schema(description = "是否自动连接。如果设定为true，则可以直接使用db.query()函数或者$开头的SQL语句来访问数据库；如果为false，则不会自动连接，使用前必须用connect(db)语句创建数据库连接。")
	@TableField("auto_connect")
	private Boolean autoConnect = false;
	
	@Schema(description = "数据库是否用模式名，例如：如果设置为true ，则在自动生成的sql语句中，会是select tbl.col1,tbl.col2 from tbl这样的语法，否则就是select col1,col2 from tbl")
	@TableField("use_schema")
	private Boolean useSchema = false;

	@Schema(description = "对象名是否带限定符")
	@TableField("add_tilde")
	private Boolean addTilde = false;
	
	@Schema(description = "数据库编码格式")
	@TableField("db_charset")
	private String dbCharset;

	@Schema(description = "客户端编码格式")
	@TableField("client_charset")
	private String clientCharset;

	@Schema(description = "数据库取出来的内容是否需要转码，设置为true时，当数据库编码与前端不一致的，需要将数据库中的数据转码后呈现")
	@TableField("need_trans_content")
	private Boolean needTransContent = false;

	@Schema(description = "SQL语句是否需要转码，指从前端到数据库执行sql时，有可能需要转码把字符转成数据库的编码来查询")
	@TableField("need_trans_sentence")
	private Boolean needTransSentence = false;

	@Schema(description = "SQL语句大小写是否敏感")
	@TableField("case_sentence")
	private Boolean caseSentence = false;

	@Schema(description = "是否启用")
	@TableField("enabled")
	private Boolean enabled = true;

	@Schema(description = "创建时间")
	@TableField("create_time")
	@DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	private Date createTime;

	/**
	 * With the defaults, a new instance asks for 5 idle connections within a maximum of 10.
	 */
	@Schema(description = "最小空闲连接数")
	@TableField("minimum_idle")
	private Integer minimumIdle = 5;

	@Schema(description = "连接池中最大连接数")
	@TableField("max_pool_size")
	private Integer maxPoolSize = 10;

	/**
	 * 30000 ms is 30 seconds. idleTimeout is an Integer while connectionTimeout is a Long, so the
	 * two timeouts have different getter and setter types despite sharing a unit.
	 */
	@Schema(description = "连接最大空闲时间，单位为毫秒")
	@TableField("idle_timeout")
	private Integer idleTimeout = 30000;

	@Schema(description = "等待连接池分配连接的最大时长，单位为毫秒")
	@TableField("connection_timeout")
	private Long connectionTimeout =30000L;

	/**
	 * No initializer, so it stays null until set.
	 */
	@Schema(description = "等待连接池分配连接的最大时长，单位为毫秒")
	@TableField("test_query")
	private String testQuery;

	/**
	 * get数据源的id
	 */
	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getUrl() {
		return this.url;
	}

	public String getDriver() {
		return this.driver;
	}

	public String getType() {
		return this.type;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}

	public Integer getBatchSize() {
		return this.batchSize;
	}

	public Boolean getAutoConnect() {
		return this.autoConnect;
	}

	public Boolean getUseSchema() {
		return this.useSchema;
	}

	public Boolean getAddTilde() {
		return this.addTilde;
	}

	public String getDbCharset() {
		return this.dbCharset;
	}

	public String getClientCharset() {
		return this.clientCharset;
	}

	public Boolean getNeedTransContent() {
		return this.needTransContent;
	}

	public Boolean getNeedTransSentence() {
		return this.needTransSentence;
	}

	public Boolean getCaseSentence() {
		return this.caseSentence;
	}

	public Boolean getEnabled() {
		return this.enabled;
	}

	/**
	 * Returns the stored Date itself rather than a copy, so changing the returned object changes
	 * this entity.
	 */
	public Date getCreateTime() {
		return this.createTime;
	}

	public Integer getMinimumIdle() {
		return minimumIdle;
	}

	public Integer getMaxPoolSize() {
		return maxPoolSize;
	}

	public Integer getIdleTimeout() {
		return idleTimeout;
	}

	public Long getConnectionTimeout() {
		return connectionTimeout;
	}

	public String getTestQuery() {
		return testQuery;
	}

	/**
	 * Setters assign as given, with no range or null checks, so negative pool sizes or null flags
	 * pass straight into the entity.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setBatchSize(Integer batchSize) {
		this.batchSize = batchSize;
	}

	public void setAutoConnect(Boolean autoConnect) {
		this.autoConnect = autoConnect;
	}

	public void setUseSchema(Boolean useSchema) {
		this.useSchema = useSchema;
	}

	public void setAddTilde(Boolean addTilde) {
		this.addTilde = addTilde;
	}

	public void setDbCharset(String dbCharset) {
		this.dbCharset = dbCharset;
	}

	public void setClientCharset(String clientCharset) {
		this.clientCharset = clientCharset;
	}

	public void setNeedTransContent(Boolean needTransContent) {
		this.needTransContent = needTransContent;
	}

	public void setNeedTransSentence(Boolean needTransSentence) {
		this.needTransSentence = needTransSentence;
	}

	public void setCaseSentence(Boolean caseSentence) {
		this.caseSentence = caseSentence;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setMinimumIdle(Integer minimumIdle) {
		this.minimumIdle = minimumIdle;
	}

	public void setMaxPoolSize(Integer maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public void setIdleTimeout(Integer idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	public void setConnectionTimeout(Long connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setTestQuery(String testQuery) {
		this.testQuery = testQuery;
	}
}
