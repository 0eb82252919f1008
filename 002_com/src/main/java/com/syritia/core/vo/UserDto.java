/*
 * Exposes a user's account data: identity and contact details, organization, position, post, and
 * the enabled state with its enable and disable times. It also carries the expiry date, the home
 * module, and the failed-login count with the time from which login is allowed again. It has no
 * role list, unlike LoginUser. The sort number is an Integer here, whereas modules use a
 * BigDecimal.
 */
package com.syritia.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户: the fields of User but its password
 */
@Data
@Schema(description = "用户")
public class UserDto implements Serializable {
    private static final long serialVersionUID = 1L;

    @Schema(description = "id")
    private String id;
    @Schema(description = "登录名")
    private String username;
    @Schema(description = "姓名")
    private String fullname;
    @Schema(description = "性别")
    private String sex;
    @Schema(description = "生日")
    private Date birthday;
    @Schema(description = "机构ID")
    private String organId;
    @Schema(description = "职务")
    private String position;
    @Schema(description = "岗位")
    private String post;
    @Schema(description = "电话")
    private String tel;
    @Schema(description = "手机")
    private String mobile;
    @Schema(description = "备注")
    private String remark;
    @Schema(description = "email")
    private String email;
    @Schema(description = "是否停用 0 停用 1启用")
    private Integer enabled;
    @Schema(description = "排序号")
    private Integer orderNo;
    @Schema(description = "启用时间")
    private Date enabledDatetime;
    @Schema(description = "停用时间")
    private Date disableDateTime;
    @Schema(description = "创建时间")
    private Date createTime;
    @Schema(description = "失效日期")
    private Date expirationDate;
    @Schema(description = "首页模块")
    private String homeModule;
    /**
     * Goes together with loginEnabledDatetime below, which holds the earliest time at which
     * another login attempt is accepted.
     */
    @Schema(description = "登录错误次数")
    private Integer loginErrorCount;
    @Schema(description = "下次允许登录时间")
    private Date loginEnabledDatetime;
}
