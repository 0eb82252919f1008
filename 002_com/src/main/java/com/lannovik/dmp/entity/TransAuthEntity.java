/*
 * Holds one row of sys_trans_auth, the link between a transition and a user, role or organization
 * with a share level. MyBatis-Plus maps the annotated fields to lower-case columns, and @Schema
 * describes them for the OpenAPI model. Setters return this so a grant can be built in one chain,
 * e.g. setTransId(t).setUserId(u).setShareLevel(1).
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

/**
 * The table name is lower case here, unlike the QRTZ tables, and must match the database
 * identifier exactly.
 */
@TableName("sys_trans_auth")
@Schema(description = "转换和用户关系表")
@NotProguard
public class TransAuthEntity implements Serializable {
	
	/**
	 * Fixed at 1L to keep serialized instances compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	/**id*/
	@TableId("id")
	private String id;
	
	/**用户id*/
	@Schema(description = "用户id")
	@TableField("user_id")
	private String userId;
	
	/**转换id*/
	@Schema(description = "转换id")
	@TableField("trans_id")
	private String transId;
	
	/**创建时间*/
	@Schema(description = "创建时间")
	@TableField("create_time")
	private Date createTime;
	
	/**角色Id*/
	@Schema(description = "角色Id")
	@TableField("role_id")
	private String roleId;
	
	/**机构Id*/
	@Schema(description = "机构Id")
	@TableField("organ_id")
	private String organId;
	
	/**分享级别,1只读，2可写*/
	@Schema(description = "分享级别,1只读，2可写")
	@TableField("share_level")
	public Integer shareLevel;
	
	/**
	 * 设置：id
	 */
	public TransAuthEntity setId(final String id) {
		// The key is a string supplied by the caller; this class does not generate it.
		this.id = id;
		return this;
	}
	
	/**
	 * 获取：id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * 设置：用户id
	 */
	public TransAuthEntity setUserId(final String userId) {
		this.userId = userId;
		return this;
	}
	
	/**
	 * 获取：用户id
	 */
	public String getUserId() {
		return userId;
	}
	
	/**
	 * 设置：转换id
	 */
	public TransAuthEntity setTransId(final String transId) {
		this.transId = transId;
		return this;
	}
	
	/**
	 * 获取：转换id
	 */
	public String getTransId() {
		return transId;
	}
	
	/**
	 * 设置：创建时间
	 */
	public TransAuthEntity setCreateTime(final Date createTime) {
		this.createTime = createTime;
		return this;
	}
	
	/**
	 * 获取：创建时间
	 */
	public Date getCreateTime() {
		return createTime;
	}
	
	/**
	 * 设置：角色Id
	 */
	public TransAuthEntity setRoleId(final String roleId) {
		this.roleId = roleId;
		return this;
	}
	
	/**
	 * 获取：角色Id
	 */
	public String getRoleId() {
		return roleId;
	}
	
	/**
	 * 设置：机构Id
	 */
	public TransAuthEntity setOrganId(final String organId) {
		this.organId = organId;
		return this;
	}
	
	/**
	 * 获取：机构Id
	 */
	public String getOrganId() {
		return organId;
	}
	
	/**
	 * 设置：分享级别,1只读，2可写
	 */
	public TransAuthEntity setShareLevel(final Integer shareLevel) {
		// shareLevel is also a public field, so code can assign it directly without this setter;
		// both paths write the same value.
		this.shareLevel = shareLevel;
		return this;
	}
	
	/**
	 * 获取：分享级别,1只读，2可写
	 */
	public Integer getShareLevel() {
		// Returns the boxed value, which is null when nothing was set.
		return shareLevel;
	}
}
