/*
 * Keeps a directory tree under the configured storage path in step with a database index of file
 * metadata and per-role file permissions. Each index entry stores a fullpath relative to the base
 * path, such as "/docs/a.txt"; the root is a synthetic entry with id "0" and fullpath "/" that has
 * no row. Writes touch the disk first, then saveFileMetaData updates or inserts the row matched by
 * fullpath and type. Renames and moves rewrite descendant rows by path prefix. Permissions come
 * from a global switch, a super-admin check, or rules found along a file's ancestor paths.
 */
package com.syritia.core.service;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.syritia.core.BizException;
import com.syritia.core.config.SysProperties;
import com.syritia.core.entity.FileAuth;
import com.syritia.core.entity.FileMetadata;
import com.syritia.core.mapper.FileAuthMapper;
import com.syritia.core.mapper.FileMapper;
import com.syritia.core.util.SyritiaUtil;
import com.syritia.core.vo.FileInfoDto;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FileManagerService {

	@Resource
	private FileMapper fileMapper;
	@Resource
	private FileAuthMapper fileAuthMapper;

	@Resource
	private RoleService roleService;

	@Resource
	private SysProperties sysProperties;

	@Transactional(rollbackFor = Exception.class)
	public FileMetadata save(byte[] data, String filename, String parentId, String createrId) {
		String path = "/";
		String fullname = "";
		FileMetadata parentFileMetadata;
		// A null or "0" parentId means the root, which has no row, so a synthetic metadata object
		// stands in for selectById.
		if (parentId != null && !parentId.equals("0")) {
			// 根据id查找父目录路径
			parentFileMetadata = fileMapper.selectById(parentId);
			if (parentFileMetadata == null) {
				throw new RuntimeException("父目录不存在文件索引中");
			}
		} else {
			parentFileMetadata = getRootFileMetadata();
		}
		// The parent's index path becomes a disk path by prefixing the base path, e.g. base
		// "/data/files" and "/docs" give "/data/files/docs".
		path = parentFileMetadata.getFullpath();
		// 系统文件路径
		path = getDiskFileFullname(path);
		File parentFile = new File(path);
		// The index may hold a directory the disk lacks, so it is created before writing into it.
		if (!parentFile.exists() || !parentFile.isDirectory()) {
			FileUtil.mkdir(new File(path));
		}

		fullname = path + "/" + filename;
		// Runs before any bytes are written, so a filename containing ".." that resolves outside
		// the storage root is rejected with nothing changed on disk.
		checkInBasePath(new File(fullname));
		// A file of the same name at this path is written over; saveFileMetaData then finds its
		// row by fullpath and updates it instead of inserting another.
		FileUtil.writeBytes(data, fullname);

		// A fresh File is built after writing so isFile, length and lastModified read the new
		// contents.
		File file = new File(fullname);
		return saveFileMetaData(file, parentFileMetadata, createrId);
	}

	// 修改文件名及备注
	@Transactional(rollbackFor = Exception.class)
	public void updateFileInfo(String fileId, String newFileName, String remark) {
		FileMetadata fileMetadata = fileMapper.selectById(fileId);
		if (fileMetadata == null) {
			throw new BizException("文件不存在");
		}

		if (StrUtil.isBlank(newFileName)) {
			throw new BizException("新文件名不能为空");
		}

		String filename = fileMetadata.getFilename();

		// Comparison ignores case, so "A.TXT" against "a.txt" counts as unchanged: only the remark
		// is saved and no disk rename happens.
		if (newFileName.toUpperCase().equals(filename.toUpperCase())) { // 文件名未修改
			fileMetadata.setRemark(remark);
			fileMapper.updateById(fileMetadata);
			return;
		}

		String oldFullpath = fileMetadata.getFullpath();
		String parentPath = fileMetadata.getParentPath();

		// Avoids a double slash at the root: parent "/" gives "/b.txt", parent "/docs" gives
		// "/docs/b.txt".
		String newFullpath = "/".equals(parentPath) ? "/" + newFileName : parentPath + "/" + newFileName;

		String fullname = getDiskFileFullname(oldFullpath);

		// The new name is checked inside the same disk directory before renaming, so a name like
		// "../x" cannot leave the storage root.
		checkInBasePath(new File(new File(fullname).getParentFile(), newFileName));
		FileUtil.rename(new File(fullname), newFileName, true);

		fileMetadata.setFilename(newFileName);
		fileMetadata.setFullpath(newFullpath);
		fileMetadata.setRemark(remark);
		fileMapper.updateById(fileMetadata);

		// Descendant rows still carry the old prefix in fullpath and parentPath, so they are
		// rewritten after the directory's own row.
		if (fileMetadata.getIsFile() != 1) { // 是文件夹 -- 递归修改子文件信息
			updateSubFileMetaData(oldFullpath, newFullpath);
		}
	}

	public FileMetadata getFileMetadata(String fileId) {
		FileMetadata fileMetadata = fileMapper.selectById(fileId);
		if (fileMetadata == null) {
			throw new BizException("文件不存在");
		}

		return fileMetadata;
	}

	/**
	 * The root has no row or permission entries, so only the switch and the super-admin check set
	 * its flags; for other users they stay at the DTO's defaults, and authable is 1 only for a
	 * super admin with the switch on.
	 */
	private void setRootAuthValue(FileInfoDto root, List<String> roleIdList) {
		Boolean authEnable = sysProperties.getAuthEnable();
		boolean superAdmin = roleService.isSuperAdmin(roleIdList);

		if (!authEnable) { // 开关关闭全部开启
			root.setReadable(1);
			root.setWriteable(1);
			root.setAuthable(0);
		}
		if (superAdmin) { // 超级管理员全部开启
			root.setReadable(1);
			root.setWriteable(1);
			if (!authEnable) {
				root.setAuthable(0);
			} else {
				root.setAuthable(1);
			}
		}
	}

	/**
	 * Returns a one-element list holding the synthetic root, with all rows nested under its
	 * children; root flags are set before buildDirTree so they can flow down to first-level
	 * entries.
	 */
	public List<FileInfoDto> getDirTree(List<String> roleIdList) {
		List<FileInfoDto> dirList = new ArrayList<>();
		FileInfoDto root = new FileInfoDto();
		root.setId("0");
		root.setFilename("/");
		root.setFullpath("/");
		root.setIsFile(0);

		dirList.add(root);

		List<FileInfoDto> fileInfoDtoList = fileMapper.getDirFileInfo(roleIdList);

		setRootAuthValue(root, roleIdList);

		buildDirTree(root, fileInfoDtoList);

		return dirList;
	}

	public List<FileInfoDto> listFile(String dirId, List<String> roleIdList) {
		List<FileInfoDto> fileList = fileMapper.getFileListParentId(dirId, roleIdList);
		fileList.forEach(f -> setFileAuthByLoginUser(f, roleIdList));
		return fileList;
	}

	public List<FileInfoDto> searchFile(String dirId, String filename, List<String> roleIdList) {
		String dirFullpath;
		// Blank or "0" searches the whole tree with "/%"; otherwise "<dirFullpath>/%" matches only
		// entries below that directory, and the name is wrapped in "%" for a substring match, e.g.
		// "rep" finds "report.pdf".
		if (StrUtil.isBlank(dirId) || "0".equals(dirId)) {
			dirFullpath = "/%";
		} else {
			FileMetadata dirMetadata = fileMapper.selectById(dirId);
			if (dirMetadata == null) {
				throw new BizException("父目录不存在");
			}
			dirFullpath = dirMetadata.getFullpath();
			dirFullpath = dirFullpath + "/%";
		}

		List<FileInfoDto> fileList = fileMapper.getFileListByName(dirFullpath, "%" + filename + "%");

		for (FileInfoDto fileInfoDto : fileList) {
			setFileAuthByLoginUser(fileInfoDto, roleIdList);
		}

		return fileList;
	}

	/**
	 * Switch off grants read and write but no granting; a super admin gets all three; anyone else
	 * gets the rule getFileAuthByFullpath finds across the entry's own path and every ancestor
	 * path, and with no rule the DTO keeps the mapper's values.
	 */
	public void setFileAuthByLoginUser(FileInfoDto fileInfoDto, List<String> roleIdList) {
		Boolean authEnable = sysProperties.getAuthEnable();
		boolean superAdmin = roleService.isSuperAdmin(roleIdList);
		if (!authEnable) { // 开关关闭全部开启
			fileInfoDto.setReadable(1);
			fileInfoDto.setWriteable(1);
			fileInfoDto.setAuthable(0); // 无授权权限
			return;
		}

		if (superAdmin) {
			fileInfoDto.setReadable(1);
			fileInfoDto.setWriteable(1);
			fileInfoDto.setAuthable(1);
			return;
		}

		String fullpath = fileInfoDto.getFullpath();
		// "/a/b/c.txt" splits into "", "a", "b", "c.txt"; blanks are skipped, producing "/a",
		// "/a/b" and "/a/b/c.txt".
		String[] dirs = fullpath.split("/");
		List<String> fullpaths = new ArrayList<>();
		String path = "";
		for (String dir : dirs) {
			if (StrUtil.isNotBlank(dir)) {
				fullpaths.add(path + "/" + dir);
				path = path + "/" + dir;
			}
		}

		// 按路径上各级目录查询文件权限
		FileAuth fileAuth = fileMapper.getFileAuthByFullpath(fullpaths, roleIdList);
		if (fileAuth != null) {
			fileInfoDto.setReadable(fileAuth.getReadable());
			fileInfoDto.setWriteable(fileAuth.getWriteable());
			fileInfoDto.setAuthable(fileAuth.getAuthable());
		}
	}

	/**
	 * Attaches every row whose parentId equals this node's id, first raising each flag to at least
	 * the parent's value so permissions are inherited but never lowered, then recurses; rows whose
	 * parent never appears in the list stay unattached.
	 */
	private void buildDirTree(FileInfoDto parentDir, List<FileInfoDto> allDir) {
		String parentId = parentDir.getId();
		allDir.forEach(d -> {
			if (Objects.equals(d.getParentId(), parentId)) {
				if (parentDir.getReadable() > d.getReadable()) {
					d.setReadable(parentDir.getReadable());
				}
				if (parentDir.getWriteable() > d.getWriteable()) {
					d.setWriteable(parentDir.getWriteable());
				}
				if (parentDir.getAuthable() > d.getAuthable()) {
					d.setAuthable(parentDir.getAuthable());
				}

				parentDir.getChildren().add(d);
				buildDirTree(d, allDir);
			}
		});
	}

	/**
	 * Reads the whole file into memory; an index row whose disk file is gone raises a
	 * RuntimeException naming the disk path.
	 */
	public byte[] getFileData(String fileId) {
		FileMetadata fileMetadata = getFileMetadata(fileId);
		String fullpath = fileMetadata.getFullpath();

		String fullname = getDiskFileFullname(fullpath);

		if (!FileUtil.exist(fullname)) {
			throw new RuntimeException("文件不存在:" + fullname);
		}
		return FileUtil.readBytes(fullname);
	}

	@Transactional(rollbackFor = Exception.class)
	public FileMetadata mkdir(String parentId, String parentPath, String dirName, String createrId) {
		String fullpath = "/";
		FileMetadata parentDir = null;

		// The parent is resolved in order: by id, then "0" as the root, then by a directory row
		// whose fullpath equals parentPath; with a null id and blank path nothing is found and
		// "父文件夹不存在" is thrown.
		if (parentId != null && !parentId.equals("0")) {
			parentDir = fileMapper.selectById(parentId);
		} else if (parentId != null && parentId.equals("0")) {
			parentDir = getRootFileMetadata();
		} else if (StrUtil.isNotBlank(parentPath)) {
			LambdaQueryWrapper<FileMetadata> qw = new QueryWrapper<FileMetadata>().lambda();
			qw.eq(FileMetadata::getFullpath, parentPath);
			qw.eq(FileMetadata::getIsFile, 0);

			parentDir = fileMapper.selectOne(qw);
		}

		if (parentDir != null) {
			parentId = parentDir.getId();
			parentPath = parentDir.getFullpath();
			// At the root this string starts with "//", but saveFileMetaData recomputes the index
			// path from the File rather than using this value.
			fullpath = parentDir.getFullpath() + "/" + dirName;

			File file = new File(getDiskFileFullname(fullpath));
			checkInBasePath(file);

			// An existing file or directory of that name is refused rather than reused.
			if (file.exists()) {
				throw new BizException("文件已经存在");
			}
			file.mkdirs();
			return saveFileMetaData(file, parentDir, createrId);
		} else {
			throw new BizException("父文件夹不存在");
		}
	}

	/**
	 * Target "0" uses the synthetic root; any other id must name an existing directory row, and
	 * each file is then moved one at a time.
	 */
	public void moveFiles(String[] fileIds, String targetDirId) {
		FileMetadata targetDir = null;
		if (targetDirId.equals("0")) {
			targetDir = getRootFileMetadata();
		} else {
			targetDir = fileMapper.selectById(targetDirId);
		}

		if (targetDir == null) {
			throw new BizException("目标目录不存在");
		}
		if (targetDir.getIsFile() == 1) {
			throw new BizException("移动目标必须是目录");
		}

		String targetDirFullpath = targetDir.getFullpath();

		for (String fileId : fileIds) {
			// The target id passed here becomes each moved row's parentId.
			moveFile(fileId, targetDirId, targetDirFullpath);
		}
	}

	public void moveFile(String fileId, String targetDirId, String targetDirFullpath) {
		FileMetadata fileMetadata = fileMapper.selectById(fileId);
		if (fileMetadata == null) {
			throw new BizException("文件不存在");
		}
		String filename = fileMetadata.getFilename();
		String fullpath = fileMetadata.getFullpath();
		// "/docs/a.txt" moved to "/archive" becomes "/archive/a.txt"; a root target gives
		// "/a.txt".
		String newFullpath = "/".equals(targetDirFullpath) ? "/" + filename : targetDirFullpath + "/" + filename;

		String diskFullpath = getDiskFileFullname(fullpath);
		String diskTargetFullpath = getDiskFileFullname(targetDirFullpath);

		// 磁盘移动
		FileUtil.move(new File(diskFullpath), new File(diskTargetFullpath), true);

		// 数据库移动
		fileMetadata.setParentId(targetDirId);
		fileMetadata.setParentPath(targetDirFullpath);
		fileMetadata.setFullpath(newFullpath);

		fileMapper.updateById(fileMetadata);

		// Only directories have descendants whose stored paths embed the old location.
		if (fileMetadata.getIsFile() == 0) {
			updateSubFileMetaData(fullpath, newFullpath);
		}
	}

	// 更新所有子文件信息(包括子目录),但是不包含自己
	private void updateSubFileMetaData(String oldFullpath, String newFullpath) {
		// Escaping keeps "%" or "_" in names literal, and the trailing "/" limits matches to
		// entries strictly below: old "/a" matches "/a/b" but not "/ab" or "/a" itself.
		LambdaQueryWrapper<FileMetadata> q = new QueryWrapper<FileMetadata>().lambda();
		q.likeRight(FileMetadata::getFullpath, SyritiaUtil.escapeLike(oldFullpath) + "/");
		List<FileMetadata> childrenFileList = fileMapper.selectList(q);
		for (FileMetadata tmp : childrenFileList) {
			String tmpFullpath = tmp.getFullpath();
			// Swaps the leading prefix, e.g. old "/a" and new "/z" turn "/a/b/c" into "/z/b/c".
			tmpFullpath = StrUtil.replaceFirst(tmpFullpath, oldFullpath + "/", newFullpath + "/");

			String tmpParentPath = tmp.getParentPath();
			// Direct children store the old path without a trailing slash, so the prefix
			// replacement cannot match and they get the new path directly.
			if (oldFullpath.equals(tmpParentPath)) { // 差一极
				tmpParentPath = newFullpath;
			} else {
				tmpParentPath = StrUtil.replaceFirst(tmpParentPath, oldFullpath + "/", newFullpath + "/");
			}
			tmp.setFullpath(tmpFullpath);
			tmp.setParentPath(tmpParentPath);
			fileMapper.updateById(tmp);
		}
	}

	/**
	 * Canonical paths resolve ".." and symlinks, and the added separator stops base "/data/files"
	 * from accepting "/data/files2/x"; the base directory itself also fails the prefix test, and
	 * an IOException maps to the same error.
	 */
	private void checkInBasePath(File file) {
		try {
			String base = new File(getBasePath()).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (!file.getCanonicalPath().startsWith(prefix)) {
				throw new BizException("非法文件路径");
			}
		} catch (IOException e) {
			throw new BizException("非法文件路径");
		}
	}

	/**
	 * The absolute configured path loses a trailing "/" so that base plus a fullpath starting with
	 * "/" yields one separator.
	 */
	private String getBasePath() {
		String basePath = sysProperties.getFileStoragePath();
		basePath = FileUtil.getAbsolutePath(basePath);
		if (StrUtil.endWith(basePath, "/")) {
			basePath = basePath.substring(0, basePath.length() - 1);
		}
		return basePath;
	}

	// 删除数据库中文件不存在或者文件类型(文件 or 文件夹)不一致的数据
	private void deleteDataByFileNoExists() {
		String basePath = getBasePath();

		List<String> fileIds = new ArrayList<>();

		LambdaQueryWrapper<FileMetadata> queryWrapper = new LambdaQueryWrapper<FileMetadata>();
		List<FileMetadata> fileMetadataList = fileMapper.selectList(queryWrapper);

		for (FileMetadata fileMetadata : fileMetadataList) {
			String fullpath = fileMetadata.getFullpath();
			File file = new File(basePath + fullpath);
			if (!file.exists()) {
				fileIds.add(fileMetadata.getId());
			} else {
				// A row whose type disagrees with the disk, a file indexed as a directory or the
				// reverse, is also marked for removal.
				Integer isFile = file.isFile() ? 1 : 0;
				if (isFile != fileMetadata.getIsFile()) {
					fileIds.add(fileMetadata.getId());
				}
			}
		}

		if (fileIds.size() > 0) {
			queryWrapper.in(FileMetadata::getId, fileIds);
			// The wrapper had no conditions for selectList; adding the id IN clause first limits
			// this delete to the collected ids, and their permission rows go too.
			fileMapper.delete(queryWrapper);

			LambdaQueryWrapper<FileAuth> queryWrapper2 = new LambdaQueryWrapper<FileAuth>();
			queryWrapper2.in(FileAuth::getFileId, fileIds);
			fileAuthMapper.delete(queryWrapper2);
		}
	}

	// 同步文件目录树
	public void syncFromDisk(String createrId) {
		// 清理不存在的数据
		deleteDataByFileNoExists();

		String basePath = getBasePath();

		File root = new File(basePath);
		// Stale rows are pruned first, then the disk is walked so each file and directory found is
		// updated or inserted under its parent; a missing base directory is created and nothing is
		// indexed.
		if (root.exists() && root.isDirectory()) {
			FileMetadata rootFileMetadata = getRootFileMetadata();
			walkFiles(root, rootFileMetadata, createrId);
		} else {
			root.mkdir();
		}
	}

	/**
	 * Returns a new unsaved object on each call; entries placed at the top level get parentId "0"
	 * and parentPath "/".
	 */
	private FileMetadata getRootFileMetadata() {
		FileMetadata rootFileMetadata = new FileMetadata();
		rootFileMetadata.setFullpath("/");
		rootFileMetadata.setId("0");
		rootFileMetadata.setFilename("/");
		rootFileMetadata.setIsFile(0);

		return rootFileMetadata;
	}

	/**
	 * Depth-first: each entry is saved before its children so they receive its id; a null or empty
	 * listFiles result skips the directory.
	 */
	private void walkFiles(File file, FileMetadata parentFileMetaData, String createrId) {
		File[] subFiles = file.listFiles();
		if (ArrayUtil.isNotEmpty(subFiles)) {
			for (File subFile : subFiles) {
				FileMetadata fileMetadata = saveFileMetaData(subFile, parentFileMetaData, createrId);
				if (subFile.isDirectory()) {
					walkFiles(subFile, fileMetadata, createrId);
				}
			}
		}
	}

	// 注意：文件的全路径以及是否为目录必须唯一，否则同步程序会有转换异常----------
	private FileMetadata saveFileMetaData(File file, FileMetadata parentFileMetaData, String createrId) {
		// Rows are matched on fullpath plus type; every match gets updated creator, time and, for
		// files, size, and the first is returned, otherwise a new row with an objectId id and the
		// name's extension is inserted.
		String parentId = parentFileMetaData.getId();
		String fullpath = getFullpathByFile(file);
		String parentPath = parentFileMetaData.getFullpath();
		boolean isFile = file.isFile();
		// The stored create time is the disk's last-modified time, so a resync overwrites it with
		// that value.
		Date createTime = new Date(file.lastModified());

		LambdaQueryWrapper<FileMetadata> queryWrapper = new LambdaQueryWrapper<FileMetadata>();
		queryWrapper.eq(FileMetadata::getFullpath, fullpath);
		queryWrapper.eq(FileMetadata::getIsFile, isFile ? 1 : 0);

		List<FileMetadata> fileMetadataList = fileMapper.selectList(queryWrapper);

		if (fileMetadataList != null && fileMetadataList.size() != 0) {
			for (FileMetadata fileMetadata : fileMetadataList) {
				if (isFile) { // 文件需要更改文件大小
					fileMetadata.setFileSize(file.length());
				}
				fileMetadata.setCreaterId(createrId);
				fileMetadata.setCreateTime(createTime);
				fileMapper.updateById(fileMetadata);
			}

			return fileMetadataList.get(0);
		} else {
			FileMetadata fileMetadata = new FileMetadata();

			String id = IdUtil.objectId();
			fileMetadata.setId(id);

			String filename = file.getName();
			fileMetadata.setFilename(filename);

			fileMetadata.setFullpath(fullpath); // 全路径 xxx/xxx/xxx

			fileMetadata.setParentPath(parentPath); // 父目录路径

			if (isFile) { // 文件需要有文件大小
				fileMetadata.setFileSize(file.length());
			}
			fileMetadata.setExtension(FileUtil.extName(filename)); // 文件或文件夹后缀

			fileMetadata.setIsFile(isFile ? 1 : 0); // 文件夹还是文件标志

			fileMetadata.setCreateTime(createTime);
			fileMetadata.setParentId(parentId);
			fileMetadata.setCreaterId(createrId);

			fileMapper.insert(fileMetadata);

			return fileMetadata;
		}
	}

	/**
	 * Strips the base path from the absolute path, e.g. base "/data/files" and
	 * "/data/files/docs/a.txt" give "/docs/a.txt".
	 */
	private String getFullpathByFile(File file) {
		String basePath = getBasePath();
		String fullpath = FileUtil.getAbsolutePath(file.getAbsolutePath());
		fullpath = StrUtil.subAfter(fullpath, basePath, false);

		return fullpath;
	}

	public String getDiskFileFullname(String fullpath) {
		String basePath = getBasePath();

		return basePath + fullpath;
	}

	public List<FileAuth> getFileAuthList(String fileId) {
		LambdaQueryWrapper<FileAuth> queryWrapper = new LambdaQueryWrapper<FileAuth>();
		queryWrapper.eq(FileAuth::getFileId, fileId);

		return fileAuthMapper.selectList(queryWrapper);
	}

	/**
	 * Replaces all permission rows for the file: existing ones are deleted, then only entries with
	 * a non-empty roleId are inserted, each stamped with this fileId.
	 */
	public void saveFileAuthList(String fileId, List<FileAuth> fileAuths) {
		if (StrUtil.isEmpty(fileId)) {
			throw new BizException("文件id不能为空");
		}

		LambdaQueryWrapper<FileAuth> queryWrapper = new LambdaQueryWrapper<FileAuth>();
		queryWrapper.eq(FileAuth::getFileId, fileId);
		fileAuthMapper.delete(queryWrapper);

		for (FileAuth fileAuth : fileAuths) {
			if (StrUtil.isNotEmpty(fileAuth.getRoleId())) {
				fileAuth.setFileId(fileId);
				fileAuthMapper.insert(fileAuth);
			}
		}
	}

	public void deleteFiles(String[] fileIds) {
		for (String fileId : fileIds) {
			deleteFile(fileId);
		}
	}

	// 文件夹信息以及文件夹下面所有子文件信息的删除
	public void deleteFile(String fileId) {
		List<String> fileIds = new ArrayList<>();
		fileIds.add(fileId);

		LambdaQueryWrapper<FileMetadata> idQueryWrapper = new LambdaQueryWrapper<FileMetadata>();
		idQueryWrapper.eq(FileMetadata::getId, fileId);

		// An unknown id does nothing; for a directory the ids of all descendants are gathered by
		// escaped path prefix so their rows and permission rows are deleted with it.
		FileMetadata fileMetadata = fileMapper.selectOne(idQueryWrapper);
		if (fileMetadata != null) {
			String fullpath = fileMetadata.getFullpath();
			Integer isFile = fileMetadata.getIsFile();

			String fullname = getDiskFileFullname(fullpath);

			if (isFile == 0) { // 文件夹
				LambdaQueryWrapper<FileMetadata> q = new QueryWrapper<FileMetadata>().lambda();
				q.likeRight(FileMetadata::getFullpath, SyritiaUtil.escapeLike(fullpath) + "/");
				List<FileMetadata> childrenFileList = fileMapper.selectList(q);
				for (FileMetadata tmp : childrenFileList) {
					fileIds.add(tmp.getId());
				}
			}
			File file = new File(fullname);
			// Deletes from disk before touching the database; for a directory this removes its
			// contents as well.
			FileUtil.del(file);
			fileMapper.deleteBatchIds(fileIds);

			LambdaQueryWrapper<FileAuth> queryWrapper = new LambdaQueryWrapper<FileAuth>();
			queryWrapper.in(FileAuth::getFileId, fileIds);

			fileAuthMapper.delete(queryWrapper);

		}
	}
}
