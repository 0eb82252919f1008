/*
 * Maps one row of the sys_captcha table through MyBatis-Plus annotations: a generated code value
 * keyed by a uuid, with the time it was created. @Schema supplies the OpenAPI description.
 */
package com.syritia.core.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

@Schema(description = "验证码")
@TableName("sys_captcha")
public class Captcha implements Serializable {
    private static final long serialVersionUID = 1L;

    public Captcha() {
    }

    @TableId("uuid")
    private String uuid;

    @Schema(description = "验证码值")
    @TableField("code_value")
    private String codeValue;

    @Schema(description = "创建时间")
    @TableField("create_time")
    private Date createTime;

    public String getUuid() {
        return uuid;
    }

    public String getCodeValue() {
        return codeValue;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Each setter returns this, so calls can be chained when building a record.
     */
    public Captcha setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Captcha setCodeValue(final String codeValue) {
        this.codeValue = codeValue;
        return this;
    }

    public Captcha setCreateTime(final Date createTime) {
        this.createTime = createTime;
        return this;
    }
}
