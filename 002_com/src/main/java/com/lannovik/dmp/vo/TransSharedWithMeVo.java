package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 别人共享给我的流程 (without content and spl), with the share level it has for me
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Schema(description = "共享给我的流程")
@NotProguard
public class TransSharedWithMeVo extends TransitionEntityVo {
    private static final long serialVersionUID = 1L;

    @Schema(description = "分享级别,1只读，2可写; 多处授权时取最高")
    private Integer shareLevel;
}
