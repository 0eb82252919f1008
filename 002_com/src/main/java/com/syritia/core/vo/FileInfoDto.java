/*
 * Describes a file or a directory (isFile 1 or 0) with its path, size, creator and remark, plus
 * the current user's read, write and grant rights as 1 or 0. In a directory tree, children holds
 * the sub-directories, so a node nests its own type to any depth. Lombok generates the accessors.
 */
package com.syritia.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 文件信息: the file's metadata with the rights of the current user on it (1 yes, 0 no) and, in
 * the directory tree, its sub-directories
 */
@Data
@Schema(description = "文件信息")
public class FileInfoDto implements Serializable {
    private static final long serialVersionUID = 1L;

    @Schema(description = "文件ID")
    private String id;
    @Schema(description = "文件名")
    private String filename;
    @Schema(description = "全路径")
    private String fullpath;
    @Schema(description = "父目录路径")
    private String parentPath;
    @Schema(description = "后缀")
    private String extension;
    @Schema(description = "文件大小")
    private Long fileSize;
    @Schema(description = "父目录ID")
    private String parentId;
    @Schema(description = "创建人ID")
    private String createrId;
    @Schema(description = "是否文件 1文件 0目录")
    private Integer isFile;
    @Schema(description = "创建时间")
    private Date createTime;
    @Schema(description = "备注")
    private String remark;
    /**
     * The three rights start at 0, so a DTO whose rights are never set denies all of them.
     */
    @Schema(description = "可读 1是 0否")
    private Integer readable = 0;
    @Schema(description = "可写 1是 0否")
    private Integer writeable = 0;
    @Schema(description = "可授权 1是 0否")
    private Integer authable = 0;
    /**
     * Starts as an empty list rather than null, so a leaf serializes as [] and callers can add
     * children without a null check.
     */
    @Schema(description = "下级目录")
    private List<FileInfoDto> children = new ArrayList<>();
}
