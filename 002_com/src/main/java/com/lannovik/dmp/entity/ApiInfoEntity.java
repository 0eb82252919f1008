/*
 * Describes one published API in dmp_api_info: its name and path, which executor runs it with what
 * options, and whether it is enabled or needs authorization. It also holds caching and expiry
 * settings, a result row limit, the return type and description, sample and mock responses, and
 * the id of its group. groupPath travels alongside but is not a column. name and path carry Bean
 * Validation constraints, which only take effect where the object is validated.
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.NotEmpty;

@TableName("dmp_api_info")
@Schema(description = "接口信息")
@NotProguard
public class ApiInfoEntity implements Serializable {
    private static final long serialVersionUID = 1L;


    /**
     * String primary key; ApiParamEntity.apiInfoId holds this value to attach parameters to the
     * API.
     */
    @TableId("id")
    private String id;

    /**
     * api名字
     */
    @NotEmpty(message = "接口名称不能为空")
    @Schema(description = "接口名称描述")
    @TableField("name")
    private String name;

    /**
     * 接口路径
     */
    @NotEmpty(message = "接口路径不能为空")
    @Schema(description = "接口路径")
    @TableField("path")
    private String path;

    /**
     * 描述
     */
    @Schema(description = "描述")
    @TableField("description")
    private String description;

    /**
     * 接口类型
     */
    @Schema(description = "接口类型")
    @TableField("executor_name")
    private String executorName;

    /**
     * 执行脚本
     */
    @Schema(description = "执行脚本")
    @TableField("options")
    private String options;

    /**
     * 是否启用
     */
    @Schema(description = "是否启用")
    @TableField("enabled")
    private Boolean enabled;

    /**
     * 是否需要授权访问
     */
    @Schema(description = "是否需要授权访问")
    @TableField("auth_required")
    private Boolean authRequired;

    /**
     * 创建时间
     */
    @Schema(description = "创建时间")
    @TableField("create_time")
    private Date createTime;

     /**
     * 返回的数据类型
     */
     @Schema(description = "返回的数据类型(list,map,simple)")
     @TableField("return_type")
     private String returnType;

     /**
     * 返回数据描述
     */
     @Schema(description = "返回数据描述")
     @TableField("return_desc")
     private String returnDesc;

     /**
     * 是否使用缓存
     */
     @Schema(description = "是否使用缓存")
     @TableField("cache_enabled")
     private Boolean cacheEnabled;

     /**
     * 超时时间(秒)
     */
     @Schema(description = "超时时间(秒)")
     @TableField("expire_time")
     private Long expireTime;

    /**
     * 所属组id
     */
    @Schema(description = "所属组id")
    @TableField("group_id")
    private String groupId;

    @TableField(exist = false)
    private String groupPath;


    /**
     * 最大返回的记录数
     */
    @Schema(description = "最大返回的记录数")
    @TableField("result_limit")
    private Integer resultLimit = 0;

    /**
     * 响应示例
     */
    @Schema(description = "响应示例")
    @TableField("resp_example")
    private String resp_example;

    /**
     * 模拟响应数据
     */
    @Schema(description = "模拟响应数据")
    @TableField("mock_data")
    private String mock_data;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The column is executor_name although the field text calls it the interface type; the value
     * is returned as stored, with no check that a matching executor exists.
     */
    public String getExecutorName() {
        return executorName;
    }

    /**
     * options holds the script as text; this class neither parses nor validates it.
     */
    public String getOptions() {
        return options;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Boolean wrapper, so null is possible when the column is empty; code that unboxes it must
     * decide what null means.
     */
    public Boolean getAuthRequired() {
        return authRequired;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * returnType is the name of a ReturnTypeEnum value: raw, list, map, simple, dataset or void.
     */
    public String getReturnType() {
        return returnType;
    }

    public String getReturnDesc() {
        return returnDesc;
    }

    public Boolean getCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * A Long count of seconds that may be null; nothing here checks it against cacheEnabled.
     */
    public Long getExpireTime() {
        return expireTime;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupPath() {
        return groupPath;
    }

    /**
     * The field initializer makes this 0 on a new instance rather than null; a mapped row or
     * setResultLimit replaces it, and null can still be set explicitly.
     */
    public Integer getResultLimit() {
        return resultLimit;
    }

    /**
     * The underscore names give the bean properties resp_example and mock_data, so frameworks that
     * derive names from getters use those spellings rather than camelCase.
     */
    public String getResp_example() {
        return resp_example;
    }

    public String getMock_data() {
        return mock_data;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setExecutorName(final String executorName) {
        this.executorName = executorName;
    }

    public void setOptions(final String options) {
        this.options = options;
    }

    public void setEnabled(final Boolean enabled) {
        this.enabled = enabled;
    }

    public void setAuthRequired(final Boolean authRequired) {
        this.authRequired = authRequired;
    }

    public void setCreateTime(final Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Accepts any string; nothing here checks it against the enum names listed on getReturnType.
     */
    public void setReturnType(final String returnType) {
        this.returnType = returnType;
    }

    public void setReturnDesc(final String returnDesc) {
        this.returnDesc = returnDesc;
    }

    public void setCacheEnabled(final Boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setExpireTime(final Long expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * groupId names an ApiGroupEntity id; setting it does not update groupPath, which must be set
     * separately.
     */
    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }

    public void setGroupPath(final String groupPath) {
        this.groupPath = groupPath;
    }

    public void setResultLimit(final Integer resultLimit) {
        this.resultLimit = resultLimit;
    }

    public void setResp_example(final String resp_example) {
        this.resp_example = resp_example;
    }

    public void setMock_data(final String mock_data) {
        this.mock_data = mock_data;
    }
}
