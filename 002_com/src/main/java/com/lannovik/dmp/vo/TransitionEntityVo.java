/*
 * One data-processing process row, with its script and lock fields, plus display names to go with
 * its group, creator and lock-holder ids.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据处理流程, with the names of its group, creator and lock holder
 */
@Data
@Schema(description = "数据处理流程")
@NotProguard
public class TransitionEntityVo implements Serializable {
    /**
     * Fixed, so the serialized form does not change when fields are added here or in
     * TransSharedWithMeVo.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    @Schema(description = "流程名")
    private String name;
    @Schema(description = "流程配置内容")
    private String content;
    @Schema(description = "分组id")
    private String groupId;
    @Schema(description = "备注")
    private String remark;
    @Schema(description = "创建时间")
    private Date createTime;
    @Schema(description = "最后修改时间")
    private Date lastUpdatedTime;
    @Schema(description = "spl脚本")
    private String spl;
    @Schema(description = "是否共享")
    private Integer share;
    @Schema(description = "创建者id")
    private String creatorId;
    @Schema(description = "是否锁定")
    private Integer locked;
    @Schema(description = "锁定人id")
    private String lockedBy;

    /**
     * From here on are display names for the ids above: groupId, creatorId and lockedBy.
     */
    @Schema(description = "分组名")
    private String groupName;
    @Schema(description = "分组路径(名称)")
    private String groupPath;
    @Schema(description = "创建者")
    private String creator;
    @Schema(description = "锁定人")
    private String lockedUser;
}
