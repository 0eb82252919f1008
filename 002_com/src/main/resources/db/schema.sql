-- Schema of the internal database, run at every start (idempotent)

CREATE TABLE IF NOT EXISTS dmp_administrator (
    id VARCHAR NOT NULL,
    loginname VARCHAR,
    password VARCHAR,
    name VARCHAR,
    last_login_time TIMESTAMP,
    enabled BOOLEAN,
    remark VARCHAR,
    create_time TIMESTAMP,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS dmp_api_access_stats (
    api_id VARCHAR,
    api_name VARCHAR,
    access_count INT
);

CREATE TABLE IF NOT EXISTS dmp_api_authorization (
    api_id VARCHAR,
    client_id VARCHAR,
    expiry_date TIMESTAMP,
    create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS dmp_api_client_attribute (
    id VARCHAR,
    client_id VARCHAR,
    attr_name VARCHAR,
    attr_value VARCHAR
);

CREATE TABLE IF NOT EXISTS dmp_api_client (
    id VARCHAR NOT NULL,
    name VARCHAR,
    description VARCHAR,
    app_secret VARCHAR,
    app_key VARCHAR,
    enabled BOOLEAN,
    create_time TIMESTAMP,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS dmp_api_group (
    id VARCHAR NOT NULL,
    name VARCHAR,
    pid VARCHAR,
    path VARCHAR,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS dmp_api_info (
    id VARCHAR NOT NULL,
    name VARCHAR,
    path VARCHAR,
    description VARCHAR,
    executor_name VARCHAR,
    options VARCHAR,
    enabled BOOLEAN,
    auth_required BOOLEAN,
    create_time TIMESTAMP,
    return_type VARCHAR,
    return_desc VARCHAR,
    cache_enabled BOOLEAN,
    expire_time BIGINT,
    group_id VARCHAR,
    result_limit INT,
    resp_example VARCHAR,
    mock_data VARCHAR,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS dmp_api_log (
    id VARCHAR NOT NULL,
    api_id VARCHAR,
    api_name VARCHAR,
    api_path VARCHAR,
    client_id VARCHAR,
    client_name VARCHAR,
    app_key VARCHAR,
    client_ip VARCHAR,
    visit_time TIMESTAMP,
    runtime BIGINT,
    param VARCHAR,
    status INT,
    error_msg VARCHAR,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS dmp_api_param (
    id VARCHAR NOT NULL,
    name VARCHAR,
    cn_name VARCHAR,
    description VARCHAR,
    default_value VARCHAR,
    data_type VARCHAR,
    required BOOLEAN,
    valid_expression VARCHAR,
    param_type VARCHAR,
    api_info_id VARCHAR,
    create_time TIMESTAMP,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS dmp_client_access_stats (
    client_id VARCHAR,
    client_name VARCHAR,
    access_count INT
);

CREATE TABLE IF NOT EXISTS dmp_datasource_config (
    id VARCHAR NOT NULL,
    name VARCHAR,
    url VARCHAR,
    driver VARCHAR,
    type VARCHAR,
    username VARCHAR,
    password VARCHAR,
    batch_size INT DEFAULT 1000,
    auto_connect BOOLEAN DEFAULT FALSE,
    use_schema BOOLEAN DEFAULT FALSE,
    add_tilde BOOLEAN DEFAULT FALSE,
    db_charset VARCHAR,
    client_charset VARCHAR,
    need_trans_content BOOLEAN DEFAULT FALSE,
    need_trans_sentence BOOLEAN DEFAULT FALSE,
    case_sentence BOOLEAN DEFAULT FALSE,
    enabled BOOLEAN DEFAULT TRUE,
    create_time TIMESTAMP,
    minimum_idle INT DEFAULT 5,
    max_pool_size INT DEFAULT 10,
    idle_timeout INT DEFAULT 30000,
    connection_timeout BIGINT DEFAULT 30000,
    test_query VARCHAR,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS dmp_esproc_config (
    id VARCHAR NOT NULL,
    config_name VARCHAR,
    charset VARCHAR,
    spl_path VARCHAR,
    date_format VARCHAR,
    time_format VARCHAR,
    datetime_format VARCHAR,
    main_path VARCHAR,
    temp_path VARCHAR,
    buf_size INT,
    parallel_num INT,
    block_size INT,
    cursor_parallel_num INT,
    null_strings VARCHAR,
    fetch_count INT,
    simple_table_block_size INT,
    ext_libs_path VARCHAR,
    custom_function_file VARCHAR,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS QRTZ_JOB_INFO (
    JOB_ID VARCHAR NOT NULL,
    JOB_NAME VARCHAR,
    REMARK VARCHAR,
    JOB_TYPE VARCHAR,
    CRON VARCHAR,
    LOG_EXPIRY INT,
    ENABLED INT,
    USER_ID VARCHAR,
    START_AT TIMESTAMP,
    END_AT TIMESTAMP,
    OPTIONS VARCHAR,
    TIMEOUT INT,
    CREATE_TIME TIMESTAMP,
    UPDATE_TIME TIMESTAMP,
    PRIMARY KEY (JOB_ID)
);

CREATE TABLE IF NOT EXISTS QRTZ_JOB_LOG (
    ID VARCHAR NOT NULL,
    JOB_ID VARCHAR,
    JOB_NAME VARCHAR,
    STATE INT,
    RUN_TIME DECIMAL(20,3),
    FIRE_TIME TIMESTAMP,
    NEXT_FIRE_TIME TIMESTAMP,
    PARAMS VARCHAR,
    LOG_INFO VARCHAR,
    PRIMARY KEY (ID)
);

CREATE TABLE IF NOT EXISTS sys_trans_auth (
    id VARCHAR NOT NULL,
    user_id VARCHAR,
    trans_id VARCHAR,
    create_time TIMESTAMP,
    role_id VARCHAR,
    organ_id VARCHAR,
    share_level INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS dmp_trans_exec_log (
    id VARCHAR NOT NULL,
    param VARCHAR,
    user_id VARCHAR,
    create_time TIMESTAMP,
    status INT,
    error_msg VARCHAR,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS dmp_transition (
    id VARCHAR NOT NULL,
    name VARCHAR,
    content VARCHAR,
    group_id VARCHAR,
    remark VARCHAR,
    create_time TIMESTAMP,
    last_updated_time TIMESTAMP,
    spl VARCHAR,
    share INT,
    creator_id VARCHAR,
    locked INT,
    locked_by VARCHAR,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS dmp_transition_group (
    id VARCHAR,
    name VARCHAR,
    parent_id VARCHAR,
    path VARCHAR
);

CREATE TABLE IF NOT EXISTS sys_captcha (
    uuid VARCHAR NOT NULL,
    code_value VARCHAR,
    create_time TIMESTAMP,
    PRIMARY KEY (uuid)
);

CREATE TABLE IF NOT EXISTS sys_file_auth (
    role_id VARCHAR,
    file_id VARCHAR,
    readable INT,
    writeable INT,
    authable INT
);

CREATE TABLE IF NOT EXISTS sys_file_metadata (
    id VARCHAR NOT NULL,
    filename VARCHAR,
    fullpath VARCHAR,
    parent_path VARCHAR,
    extension VARCHAR,
    file_size BIGINT,
    parent_id VARCHAR,
    creater_id VARCHAR,
    is_file INT,
    create_time TIMESTAMP,
    remark VARCHAR,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS sys_login_log (
    id VARCHAR NOT NULL,
    user_id VARCHAR,
    username VARCHAR,
    ip VARCHAR,
    login_time TIMESTAMP,
    organ_id VARCHAR,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS sys_module (
    id VARCHAR NOT NULL,
    module_name VARCHAR,
    url VARCHAR,
    icon VARCHAR,
    order_no DECIMAL(20,3),
    remark VARCHAR,
    module_type VARCHAR,
    parent_id VARCHAR,
    default_opened VARCHAR,
    is_public VARCHAR,
    disabled VARCHAR DEFAULT '0',
    display_type VARCHAR,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS sys_module_log (
    id VARCHAR NOT NULL,
    user_id VARCHAR,
    username VARCHAR,
    module_id VARCHAR,
    ip VARCHAR,
    access_time TIMESTAMP,
    organ_id VARCHAR,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS sys_organ (
    id VARCHAR NOT NULL,
    organ_name VARCHAR,
    organ_code VARCHAR,
    tel VARCHAR,
    address VARCHAR,
    remark VARCHAR,
    legal_person VARCHAR,
    website VARCHAR,
    parent_id VARCHAR,
    deleted VARCHAR,
    organ_type VARCHAR,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS sys_part_time (
    id VARCHAR NOT NULL,
    user_id VARCHAR,
    organ_id VARCHAR,
    post VARCHAR,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS sys_role (
    id VARCHAR NOT NULL,
    role_name VARCHAR,
    remark VARCHAR,
    role_type VARCHAR,
    organ_id VARCHAR,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS sys_role_module (
    role_id VARCHAR,
    module_id VARCHAR
);

CREATE TABLE IF NOT EXISTS sys_user (
    id VARCHAR NOT NULL,
    username VARCHAR,
    pwd VARCHAR,
    fullname VARCHAR,
    sex VARCHAR,
    birthday TIMESTAMP,
    organ_id VARCHAR,
    position VARCHAR,
    post VARCHAR,
    tel VARCHAR,
    mobile VARCHAR,
    remark VARCHAR,
    email VARCHAR,
    enabled INT,
    order_no INT,
    enabled_datetime TIMESTAMP,
    disable_date_time TIMESTAMP,
    create_time TIMESTAMP,
    expiration_date TIMESTAMP,
    home_module VARCHAR,
    login_error_count INT,
    login_enabled_datetime TIMESTAMP,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS sys_user_role (
    user_id VARCHAR,
    role_id VARCHAR
);

