/*
 * Maps a row of sys_file_metadata describing one stored entry, a file or a directory as told by
 * isFile, with its name, extension, size in bytes, creator, creation time and remark. Its place in
 * the tree is recorded twice: as path strings (fullpath, parentPath) and as a parent id link, and
 * this class keeps no link between the two. Setters return this, so a record can be filled by
 * chaining calls on a new instance.
 */
package com.syritia.core.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

@Schema(description = "文件信息")
@TableName("sys_file_metadata")
public class FileMetadata implements Serializable {
    private static final long serialVersionUID = 1L;

    public FileMetadata() {
    }

    /**
     * Primary key column, used by MyBatis-Plus id-based operations.
     */
    @TableId("id")
    private String id;

    @Schema(description = "文件名")
    @TableField("filename")
    private String filename;

    /**
     * Setting fullpath does not touch parentPath, filename or parentId, so code that moves or
     * renames an entry has to update each of them itself.
     */
    @Schema(description = "全路径")
    @TableField("fullpath")
    private String fullpath;

    @Schema(description = "父目录")
    @TableField("parent_path")
    private String parentPath;

    @Schema(description = "文件的扩展名")
    @TableField("extension")
    private String extension;

    /**
     * Held as a Long rather than an int, so sizes above 2^31 - 1 bytes (about 2 GB) still fit.
     */
    @Schema(description = "文件大小(单位为Bytes)")
    @TableField("file_size")
    private Long fileSize;

    /**
     * Links to the id of the containing entry, independently of parentPath, so both must be set
     * together to stay in step.
     */
    @Schema(description = " 上级id")
    @TableField("parent_id")
    private String parentId;

    @Schema(description = "创建人id")
    @TableField("creater_id")
    private String createrId;

    /**
     * Stored as a boxed Integer flag, so it reads null until it is set.
     */
    @Schema(description = "是否为文件")
    @TableField("is_file")
    private Integer isFile;

    @Schema(description = "创建时间")
    @TableField("create_time")
    private Date createTime;

    @Schema(description = "备注")
    @TableField("remark")
    private String remark;

    public String getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public String getFullpath() {
        return fullpath;
    }

    public String getParentPath() {
        return parentPath;
    }

    public String getExtension() {
        return extension;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public String getParentId() {
        return parentId;
    }

    public String getCreaterId() {
        return createrId;
    }

    public Integer getIsFile() {
        return isFile;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getRemark() {
        return remark;
    }

    public FileMetadata setId(final String id) {
        this.id = id;
        return this;
    }

    public FileMetadata setFilename(final String filename) {
        this.filename = filename;
        return this;
    }

    public FileMetadata setFullpath(final String fullpath) {
        this.fullpath = fullpath;
        return this;
    }

    public FileMetadata setParentPath(final String parentPath) {
        this.parentPath = parentPath;
        return this;
    }

    public FileMetadata setExtension(final String extension) {
        this.extension = extension;
        return this;
    }

    public FileMetadata setFileSize(final Long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    public FileMetadata setParentId(final String parentId) {
        this.parentId = parentId;
        return this;
    }

    public FileMetadata setCreaterId(final String createrId) {
        this.createrId = createrId;
        return this;
    }

    public FileMetadata setIsFile(final Integer isFile) {
        this.isFile = isFile;
        return this;
    }

    public FileMetadata setCreateTime(final Date createTime) {
        this.createTime = createTime;
        return this;
    }

    public FileMetadata setRemark(final String remark) {
        this.remark = remark;
        return this;
    }
}
