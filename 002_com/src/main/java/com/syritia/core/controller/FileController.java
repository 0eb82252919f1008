/*
 * Provides a file manager under /file on top of FileManagerService. The tree, list and search
 * endpoints resolve the Shiro principal to a LoginUser, turn its roles into role ids via
 * RoleService and pass those on, so the service can filter what is shown. Edit, delete, move and
 * permission endpoints pass ids straight through. Upload reads each part into memory and saves it
 * with the creator's id; download looks up the metadata, resolves the on-disk path through the
 * service and streams the bytes. Uploads and mkdir accept a missing principal, whereas the
 * role-based endpoints need a logged-in user.
 */
package com.syritia.core.controller;

import cn.hutool.core.util.StrUtil;

import com.syritia.core.BizException;
import com.syritia.core.entity.FileAuth;
import com.syritia.core.entity.FileMetadata;
import com.syritia.core.entity.Role;
import com.syritia.core.enums.RespCodeEnum;
import com.syritia.core.service.FileManagerService;
import com.syritia.core.service.RoleService;
import com.syritia.core.vo.FileInfoDto;
import com.syritia.core.vo.LoginUser;
import com.syritia.core.vo.RespEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Tag(name = "文件管理")
@RestController
@RequestMapping("file")
public class FileController {
    private static final Logger log = LoggerFactory.getLogger(FileController.class);
    @Resource
    private FileManagerService fileManagerService;

    @Resource
    private RoleService roleService;

    /**
     * 从磁盘相同步文件和目录数据
     */
    @Operation(summary = "从磁盘同步数据", method = "GET")
    @RequestMapping("syncFromDisk")
    public RespEntity<Void> syncFromDisk() {
        // Requires an authenticated subject: with no principal the cast yields null and getId
        // throws.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String userid = loginUser.getId();
        fileManagerService.syncFromDisk(userid);
        return RespEntity.ok();
    }

    /**
     * 返回整个目录树
     */
    @Operation(summary = "返回整个目录树", method = "GET")
    @RequestMapping("getDirTree")
    public RespEntity<List<FileInfoDto>> getDirTree() {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String userid = loginUser.getId();
        List<Role> roleList = roleService.getUserRoleByUserId(userid);
        // Only role ids are passed on; the service uses them to decide which directories the user
        // sees.
        List<String> roleIdList = roleList.stream().map(Role::getId).collect(Collectors.toList());
        List<FileInfoDto> dirTree = fileManagerService.getDirTree(roleIdList);
        return RespEntity.ok(dirTree);
    }

    /**
     * 列出目录下的文件
     */
    @Operation(summary = "列出目录下的文件", method = "GET")
    @RequestMapping("listFile")
    public RespEntity<List<FileInfoDto>> listFile(@RequestParam String dirId) {
        List<String> roleIdList = getRoleIdList();
        if (dirId == null) {
            dirId = "0";
        }
        // dirId is swapped for "0" when null, and the role ids restrict the listing.
        List<FileInfoDto> list = fileManagerService.listFile(dirId, roleIdList);
        return RespEntity.ok(list);
    }

    @Operation(summary = "根据查询条件列出目录下匹配的文件", method = "GET")
    @RequestMapping("searchFile")
    public RespEntity<List<FileInfoDto>> searchFile(@RequestParam String dirId, @RequestParam String filename) {
        List<String> roleIdList = getRoleIdList();
        if (dirId == null) {
            dirId = "0";
        }
        // Matching by filename is done by the service within dirId, filtered by the same role ids
        // as listFile.
        List<FileInfoDto> list = fileManagerService.searchFile(dirId, filename, roleIdList);
        return RespEntity.ok(list);
    }


    /**
     * 更新文件信息
     */
    @Operation(summary = "更新文件信息", method = "POST")
    @RequestMapping("updateFileInfo")
    public RespEntity<Void> updateFileInfo(@RequestParam String fileId, String filename, String remark) {
        // Blank means null, empty or whitespace only; remark may still be null and is passed
        // through as is.
        if (StrUtil.isBlank(filename)) {
            throw new BizException("文件名字不能为空");
        } else {
            fileManagerService.updateFileInfo(fileId, filename, remark);
        }
        return RespEntity.ok();
    }

    /**
     * 删除文件
     */
    @Operation(summary = "删除文件", method = "POST")
    @RequestMapping("deleteFiles")
    public RespEntity<Void> deleteFiles(@RequestParam String[] fileIds) {
        // Spring fills String[] from repeated fileIds parameters or from one comma-separated
        // value, e.g. "a,b" becomes two ids.
        fileManagerService.deleteFiles(fileIds);
        return RespEntity.ok();
    }

    /**
     * 移动文件
     */
    @Operation(summary = "移动文件", method = "POST")
    @RequestMapping("moveFiles")
    public RespEntity<Void> moveFile(@RequestParam String[] fileIds, @RequestParam String targetDirId) {
        fileManagerService.moveFiles(fileIds, targetDirId);
        return RespEntity.ok();
    }

    /**
     * 获取文件授权信息
     */
    @Operation(summary = "获取文件权限", method = "GET")
    @RequestMapping("getFileAuth")
    public RespEntity<List<FileAuth>> getFileAuth(@RequestParam String fileId) {
        List<FileAuth> fileAuthList = fileManagerService.getFileAuthList(fileId);
        return RespEntity.ok(fileAuthList);
    }

    /**
     * 保存授权信息
     */
    @Operation(summary = "保存授权信息", method = "POST")
    @PostMapping("saveFileAuth")
    public RespEntity saveFileAuth(@RequestBody List<FileAuth> fileAuths, @RequestParam String fileId) {
        // The permission entries come from the JSON body, while the target fileId comes from the
        // query string.
        fileManagerService.saveFileAuthList(fileId, fileAuths);
        return RespEntity.ok();
    }

    @Operation(summary = "上传文件", method = "POST")
    @RequestMapping(value = "upload", headers = ("content-type=multipart/form-data"))
    public RespEntity<List<FileMetadata>> upload(MultipartFile[] files,
                             @RequestParam(required = false) String parentId) throws IOException {
        // An empty upload is answered with a failed RespEntity instead of an exception.
        if (files == null || files.length == 0) {
            return RespEntity.failed(RespCodeEnum.BIZ_ERROR, "没有上传文件");
        }
        List<FileMetadata> list = new ArrayList<>();
        for (MultipartFile file : files) {
            String originalFilename = file.getOriginalFilename();
            // getBytes reads the whole part into memory before it is handed to the service.
            byte[] bytes = file.getBytes();
            // The principal is looked up for every part. An anonymous upload leaves createrId null
            // instead of failing.
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            String createrId = null;
            if (loginUser != null) {
                createrId = loginUser.getId();
            }
            // parentId is optional, so null may reach the service as the parent.
            FileMetadata fileMetadata = fileManagerService.save(bytes, originalFilename, parentId, createrId);
            list.add(fileMetadata);
        }
        return RespEntity.ok(list);
    }

    @Operation(summary = "下载文件", method = "GET")
    @GetMapping(value = "/download", consumes = MediaType.ALL_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public void download(HttpServletResponse response, @RequestParam String fileId) throws IOException {
        FileMetadata fileMetadata = fileManagerService.getFileMetadata(fileId);
        // A value of 0 marks a directory entry, which cannot be downloaded.
        if (fileMetadata.getIsFile() == 0) {
            throw new BizException("请选择文件下载");
        }
        String filename = fileMetadata.getFilename();
        // reset clears headers and buffered output set earlier, so only the download headers below
        // go out.
        response.reset();
        response.setContentType("application/octet-stream;charset=utf-8");
        response.setHeader("Access-Control-Allow-Origin", "*");
        // The name is URL-encoded both in the plain fileName and in the filename* form that
        // declares UTF-8, so non-ASCII names are transferred.
        response.setHeader("Content-Disposition", "attachment;fileName=" + URLEncoder.encode(filename, "utf-8") +
                ";filename*=utf-8''" + URLEncoder.encode(filename, "utf-8"));
        String fullpath = fileMetadata.getFullpath();
        // The stored path is mapped by the service to the actual file location on disk.
        fullpath = fileManagerService.getDiskFileFullname(fullpath);
        // try-with-resources closes the FileInputStream; the BufferedInputStream only wraps it and
        // holds no other resource.
        try (FileInputStream in = new FileInputStream(fullpath)) {
            BufferedInputStream bin = new BufferedInputStream(in);
            ServletOutputStream out = response.getOutputStream();
            byte[] buff = new byte[1024];
            int len = 0;
            // Copies in 1024-byte chunks and writes only len bytes, so a final short chunk sends
            // no leftover data from the previous read.
            while ((len = bin.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
        } catch (IOException e) {
            // The error is logged and then rethrown, so the request still fails.
            log.error("", e);
            throw e;
        }
    }

    @Operation(summary = "创建目录", method = "POST")
    @RequestMapping("mkdir")
    public RespEntity<FileMetadata> mkdir(String parentId, String parentPath, String dirName) {
        // As in upload, an anonymous caller is allowed and produces a null creator id.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String createrId = null;
        if (loginUser != null) {
            createrId = loginUser.getId();
        }
        FileMetadata fileMetadata = fileManagerService.mkdir(parentId, parentPath, dirName, createrId);
        return RespEntity.ok(fileMetadata);
    }

    /**
     * Shared by listFile and searchFile; like getDirTree, it needs a logged-in principal.
     */
    private List<String> getRoleIdList() {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String userid = loginUser.getId();
        List<Role> roleList = roleService.getUserRoleByUserId(userid);
        return roleList.stream().map(Role::getId).collect(Collectors.toList());
    }

}
