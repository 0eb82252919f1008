-- First-start seed of the internal database, run at every start (each row only when absent)

-- 集算器配置
INSERT INTO dmp_esproc_config (id, config_name, charset, spl_path, date_format, time_format, datetime_format, main_path, temp_path, buf_size, parallel_num, block_size, cursor_parallel_num, null_strings, fetch_count, simple_table_block_size, ext_libs_path, custom_function_file)
SELECT '1', 'default', 'UTF-8', 'spl', 'yyyy-MM-dd', 'HH:mm:ss', 'yyyy-MM-dd HH:mm:ss', 'spl', 'temp', 65536, 1, 1048576, 1, 'nan,null,n/a', 9999, 1048576, 'importLibs', ''
WHERE NOT EXISTS (SELECT 1 FROM dmp_esproc_config);
