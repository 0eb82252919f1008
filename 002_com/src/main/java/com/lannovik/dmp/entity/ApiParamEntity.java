/*
 * Describes one parameter of an API in dmp_api_param, linked to its ApiInfoEntity through
 * apiInfoId. Each parameter has a name, a Chinese display name, a description, a default value and
 * a data type. It also has a required flag, a validation expression and a type that separates user
 * parameters from system ones. Per the default-value description, a system parameter's ${} default
 * is read from the calling client's attribute list. This class does none of that resolution,
 * conversion or validation itself.
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

@TableName("dmp_api_param")
@Schema(description = "api参数信息")
@NotProguard
public class ApiParamEntity implements Serializable {
    private static final long serialVersionUID = 1L;


    /**
     * String primary key of the parameter row.
     */
    @TableId("id")
    private String id;

    /**
     * 参数名称
     */
    @Schema(description = "参数名")
    @TableField("name")
    private String name;

    /**
     * 参数中文名称
     */
    @Schema(description = "参数中文名")
    @TableField("cn_name")
    private String cnName;

    /**
     * 描述
     */
    @Schema(description = "详细说明")
    @TableField("description")
    private String description;

    /**
     * 参数值
     */
    @Schema(description = "默认值,如果不指定参数值使用这个值,如果是系统参数并使用了${}这个表达式, 将读取客户端的属性列表对应值")
    @TableField("default_value")
    private String defaultValue;

    /**
     * 数据类型
     */
    @Schema(description = "数据类型.参考:ParamDataTypeEnum")
    @TableField("data_type")
    private String dataType;

    /**
     * 是否必选参数
     */
    @Schema(description = "是否必选参数")
    @TableField("required")
    private Boolean required = false;

    /**
     * 参数校验表达式
     */
    @Schema(description = "参数校验表达式")
    @TableField("valid_expression ")
    private String validExpression;

    /**
     * 参数类型
     */
    @Schema(description = "参数类型(user:用户参数; sys:系统参数)")
    @TableField("param_type")
    private String paramType;


    @Schema(description = "api id")
    @TableField("api_info_id")
    private String apiInfoId;

    /**
     * 创建时间
     */
    @Schema(description = "创建时间")
    @TableField("create_time")
    private Date createTime;


    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCnName() {
        return cnName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returned verbatim, including any ${} expression; no substitution happens here.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Holds the name of an SQLParamDataTypeEnum value as text, in any case.
     */
    public String getDataType() {
        return dataType;
    }

    /**
     * The field initializer makes this false on a new instance, so an unset flag reads as
     * optional; a mapped null or setRequired(null) can still make it null.
     */
    public Boolean getRequired() {
        return required;
    }

    /**
     * The expression is kept as text; this class neither compiles nor applies it.
     */
    public String getValidExpression() {
        return validExpression;
    }

    /**
     * The described values are user and sys; the setter accepts any string without checking.
     */
    public String getParamType() {
        return paramType;
    }

    /**
     * Holds the id of the owning ApiInfoEntity.
     */
    public String getApiInfoId() {
        return apiInfoId;
    }

    /**
     * Returns the stored Date itself, not a copy.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setCnName(final String cnName) {
        this.cnName = cnName;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDataType(final String dataType) {
        this.dataType = dataType;
    }

    public void setRequired(final Boolean required) {
        this.required = required;
    }

    public void setValidExpression(final String validExpression) {
        this.validExpression = validExpression;
    }

    public void setParamType(final String paramType) {
        this.paramType = paramType;
    }

    public void setApiInfoId(final String apiInfoId) {
        this.apiInfoId = apiInfoId;
    }

    public void setCreateTime(final Date createTime) {
        this.createTime = createTime;
    }
}
