/*
 * A generic tree node holding a value and a display label. When children is not set, through
 * either the builder or the no-argument constructor, it is null, unlike FileInfoDto's list, which
 * starts empty.
 */
package com.syritia.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * 树节点: value, label and the children (unset for a leaf)
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "树节点")
public class TreeDto implements Serializable {
    private static final long serialVersionUID = 1L;

    @Schema(description = "值")
    private String value;

    @Schema(description = "名称")
    private String label;

    @Schema(description = "下级节点")
    private List<TreeDto> children;
}
