-- First-start seed of the internal database, run at every start (each row only when absent)

-- 集算器配置
INSERT INTO dmp_esproc_config (id, config_name, charset, spl_path, date_format, time_format, datetime_format, main_path, temp_path, buf_size, parallel_num, block_size, cursor_parallel_num, null_strings, fetch_count, simple_table_block_size, ext_libs_path, custom_function_file)
SELECT '1', 'default', 'UTF-8', 'spl', 'yyyy-MM-dd', 'HH:mm:ss', 'yyyy-MM-dd HH:mm:ss', 'spl', 'temp', 65536, 1, 1048576, 1, 'nan,null,n/a', 9999, 1048576, NULL, ''
WHERE NOT EXISTS (SELECT 1 FROM dmp_esproc_config);

-- 根机构
INSERT INTO sys_organ (id, organ_name, organ_code, parent_id, deleted, organ_type)
SELECT '1', '总部', '100', NULL, '0', '1'
WHERE NOT EXISTS (SELECT 1 FROM sys_organ WHERE id = '1');

-- 超级管理员角色 (id "1": all modules)
INSERT INTO sys_role (id, role_name, remark, role_type, organ_id)
SELECT '1', '超级管理员', '拥有全部模块', '2', '1'
WHERE NOT EXISTS (SELECT 1 FROM sys_role WHERE id = '1');

-- 管理员 admin, 密码 123456: lowercase hex md5(password + "rAIs2")
INSERT INTO sys_user (id, username, pwd, fullname, organ_id, enabled, order_no, create_time, login_error_count)
SELECT '1', 'admin', '8d737818e911086c37382e6551f6d9ed', '管理员', '1', 1, 1, CURRENT_TIMESTAMP, 0
WHERE NOT EXISTS (SELECT 1 FROM sys_user WHERE id = '1');

INSERT INTO sys_user_role (user_id, role_id)
SELECT '1', '1'
WHERE NOT EXISTS (SELECT 1 FROM sys_user_role WHERE user_id = '1' AND role_id = '1');

-- 菜单模块 (parent "0": top level)
INSERT INTO sys_module (id, module_name, url, icon, order_no, module_type, parent_id, default_opened, is_public, disabled, display_type)
SELECT * FROM (VALUES
    ('10', '工作台', '/workbench', 'dashboard', 10, '0', '0', '0', '1', '0', '0'),
    ('20', '数据服务', '', 'api', 20, '0', '0', '1', '0', '0', '0'),
    ('21', '数据源', '/dmp/datasource', 'database', 21, '0', '20', '0', '0', '0', '0'),
    ('22', 'API管理', '/dmp/api', 'api', 22, '0', '20', '0', '0', '0', '0'),
    ('23', '客户端', '/dmp/client', 'user', 23, '0', '20', '0', '0', '0', '0'),
    ('30', '数据转换', '', 'swap', 30, '0', '0', '0', '0', '0', '0'),
    ('31', '转换', '/dmp/transition', 'swap', 31, '0', '30', '0', '0', '0', '0'),
    ('32', '任务调度', '/dmp/job', 'clock', 32, '0', '30', '0', '0', '0', '0'),
    ('90', '系统管理', '', 'setting', 90, '0', '0', '0', '0', '0', '0'),
    ('91', '用户管理', '/system/user', 'user', 91, '0', '90', '0', '0', '0', '0'),
    ('92', '机构管理', '/system/organ', 'tree', 92, '0', '90', '0', '0', '0', '0'),
    ('93', '角色管理', '/system/role', 'team', 93, '0', '90', '0', '0', '0', '0'),
    ('94', '模块管理', '/system/module', 'menu', 94, '0', '90', '0', '0', '0', '0'),
    ('95', '日志管理', '/system/log', 'file', 95, '0', '90', '0', '0', '0', '0'),
    ('96', '文件管理', '/system/file', 'folder', 96, '0', '90', '0', '0', '0', '0')
) AS m
WHERE NOT EXISTS (SELECT 1 FROM sys_module);

-- 接口分组的根 "0": new groups default to parent "0"; its path "" makes every group lie below it
INSERT INTO dmp_api_group (id, name, pid, path)
SELECT '0', '全部接口', '', ''
WHERE NOT EXISTS (SELECT 1 FROM dmp_api_group WHERE id = '0');
