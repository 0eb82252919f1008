/*
 * Serves configured data APIs over HTTP. For each call it finds the API definition from the part
 * of the path after the mapping pattern and looks up the caller's app key. When auth is on, it
 * checks the signature, timestamp, nonce and grant. It then builds sorted executor parameters from
 * request values or client attributes and runs the named executor, going through the cache when
 * enabled. The result is returned wrapped, or written as a JSON or CSV download. The test
 * endpoints go through execApi, which skips auth and cache. usedNonces is shared by all requests
 * to this controller and only verify reads or writes it.
 */
package com.lannovik.dmp.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.csv.CsvUtil;
import cn.hutool.core.text.csv.CsvWriter;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.extra.template.Template;
import cn.hutool.extra.template.TemplateConfig;
import cn.hutool.extra.template.TemplateEngine;
import cn.hutool.extra.template.TemplateUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.lannovik.dmp.BizException;
import com.lannovik.dmp.Utils;
import com.lannovik.dmp.entity.ApiAuthorizationEntity;
import com.lannovik.dmp.entity.ApiClientAttributeEntity;
import com.lannovik.dmp.entity.ApiClientEntity;
import com.lannovik.dmp.entity.ApiParamEntity;
import com.lannovik.dmp.enums.ReturnTypeEnum;
import com.lannovik.dmp.enums.SQLParamDataTypeEnum;
import com.lannovik.dmp.executor.ExecutorFactory;
import com.lannovik.dmp.executor.ExecutorOptions;
import com.lannovik.dmp.executor.IExecutor;
import com.lannovik.dmp.service.ApiClientService;
import com.lannovik.dmp.service.ApiInfoService;
import com.lannovik.dmp.service.AuthorizationService;
import com.lannovik.dmp.service.CacheService;
import com.lannovik.dmp.vo.ApiInfoDTO;
import com.lannovik.dmp.vo.ColumnInfo;
import com.lannovik.dmp.vo.DataSetVo;
import com.lannovik.dmp.vo.RespEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.HandlerMapping;

@Tag(name = "-平台接口测试-")
@RestController("openApiController")
@RequestMapping
public class OpenApiController {

    private static final Logger log = LoggerFactory.getLogger(OpenApiController.class);

    /**
     * 随机字符串
     */
    private static final String PARAM_NONCE_NAME = "_NONCE_";
    /**
     * 时间戳
     */
    private static final String PARAM_TIMESTAMP_NAME = "_TS_";
    /**
     * appkey
     */
    private static final String PARAM_APPKEY_NAME = "_APPKEY_";

    /**
     * 客户端与系统之间允许的最大偏差(分钟为单位)
     */
    private static final int DEVIATION = 5;

    /**
     * 有效时间内用过的随机字符串(appkey:nonce)及其时间戳
     */
    private final Map<String, Long> usedNonces = new ConcurrentHashMap<>();

    @Resource
    private ApiInfoService apiInfoService;

    @Resource
    private ApiClientService apiClientService;

    @Resource
    private AuthorizationService authorizationService;

    @Resource
    private CacheService cacheService;

    /**
     * One engine is shared by all calls; exec compiles a client-attribute parameter's default
     * value with it and renders it against that client's attribute map.
     */
    private final TemplateEngine engine = TemplateUtil.createEngine(new TemplateConfig());

    /**
     * Defaults to true when the property is absent; exec verifies only when both this switch and
     * the API's own authRequired flag are true.
     */
    @Value("${auth-required:true}")
    private boolean authRequired;

    /**
     * The order is resolve API, resolve client, verify, build parameters, consult cache, execute,
     * store in cache, then download or wrap. Any failed step throws before the executor runs.
     */
    @Operation(summary = "调用数据接口")
    @Parameters({
            @Parameter(name = PARAM_APPKEY_NAME, required = true, description = "app标识"),
            @Parameter(name = PARAM_TIMESTAMP_NAME, required = true, description = "时间戳(long类型),1970年1月1日0时到当前的毫秒数"),
            @Parameter(name = "_SING_", required = true, description = "签名"),
            @Parameter(name = PARAM_NONCE_NAME, required = true, description = "一个长度不超过32的唯一值"),
            @Parameter(name = "_DOWNLOAD_", required = false, description = "(true,false)是否为文件下载，接口将以下载文件的形式返回数据"),
            @Parameter(name = "_FILENAME_", required = false, description = "下载文件的名字,不指定系统将默认分配一个"),
            @Parameter(name = "_FILETYPE_", required = false, description = "下载文件的类型(csv,json)"),
            @Parameter(name = "others", description = "其他业务参数")
    })
    @RequestMapping(value = "/api/**", method = {RequestMethod.GET, RequestMethod.POST})
    public RespEntity<Object> exec(HttpServletRequest request, HttpServletResponse response,
                                   @RequestParam(required = false) Map<String, String> requestParamMap) throws Exception {

        // Null means no definition matches the path after /api/, so nothing else is evaluated.
        ApiInfoDTO apiInfoDTO = getApiInfoByRequest(request);
        if (apiInfoDTO == null) {
            throw new BizException("接口不存在");
        }

        // 获取appKey 判断是否合理
        String appkey = requestParamMap.get(PARAM_APPKEY_NAME);
        if (StrUtil.isEmpty(appkey)) {
            throw new BizException("缺少参数'" + PARAM_APPKEY_NAME + "'");
        }
        // The client is needed even without auth, because attribute-type parameters read its
        // attribute list.
        ApiClientEntity apiClient = apiClientService.getClientByAppKey(appkey);
        if (apiClient == null) {
            throw new BizException("appKey不存在");
        }
        // Stored on the request so other code handling the same request can read the resolved
        // client and API definition.
        request.setAttribute("__CLIENT_INFO__", apiClient);
        request.setAttribute("__API_INFO__", apiInfoDTO);
        String apiPath = apiInfoDTO.getPath();

        // 鉴权
        if (authRequired && apiInfoDTO.getAuthRequired()) {
            // Throws on any failed check. When either flag is false, no signature, nonce or grant
            // check is done at all.
            verify(apiClient, apiPath, requestParamMap);
        }


        String executorName = apiInfoDTO.getExecutorName();
        String returnType = apiInfoDTO.getReturnType();

        // 参数处理
        List<ApiParamEntity> apiParamList = apiInfoDTO.getParamList();
        // A TreeMap keeps parameters sorted by name. createCacheKey depends on that, so equal
        // values give the same key whatever order the definition lists them in.
        TreeMap<String, Object> executorParam = new TreeMap<>();
        for (ApiParamEntity apiParamEntity : apiParamList) {
            String paramName = apiParamEntity.getName();
            // 用户参数
            if (apiParamEntity.getParamType().equals("user")) {
                // A "user" parameter comes from the request; an empty string counts as missing
                // just like an absent key.
                String paramValue = requestParamMap.get(paramName);
                // The required check runs before the default is applied, so a default never
                // satisfies a required parameter.
                if (apiParamEntity.getRequired() && StrUtil.isEmpty(paramValue)) {
                    throw new BizException("缺少必填参数:" + apiParamEntity.getName());
                }
                // When no default is set, paramValue stays null and is passed to the converter as
                // null.
                if (StrUtil.isEmpty(paramValue)) {
                    paramValue = apiParamEntity.getDefaultValue();
                }
                // The data type is upper-cased and must equal an enum constant name; otherwise
                // valueOf throws IllegalArgumentException.
                SQLParamDataTypeEnum sqlParamDataTypeEnum = SQLParamDataTypeEnum.valueOf(apiParamEntity.getDataType().toUpperCase());
                Object convertedValue = sqlParamDataTypeEnum.convert(paramValue);
                executorParam.put(paramName, convertedValue);
            }
            // 客户端属性参数
            else {
                // The attribute map is rebuilt for each attribute parameter; if two attributes
                // share a name, the later one in the list wins.
                List<ApiClientAttributeEntity> attributeList = apiClient.getAttributeList();
                Map<String, String> attrMap = new HashMap<>();
                attributeList.forEach(attr -> attrMap.put(attr.getAttrName(), attr.getAttrValue()));
                String defaultValue = apiParamEntity.getDefaultValue();
                Object convertedValue = null;
                // 如果defaultValue中包含占位符，则转为模版，根据模版处理
                if (defaultValue != null) {
                    // The default value is the template text and the client's attribute names are
                    // its variables, so each client can get its own value from one definition.
                    Template template = engine.getTemplate(defaultValue);
                    String paramValue = template.render(attrMap);
                    // An empty data type keeps the rendered string as is, instead of failing in
                    // valueOf as the user branch would.
                    if (StrUtil.isNotEmpty(apiParamEntity.getDataType())) {
                        SQLParamDataTypeEnum sqlParamDataTypeEnum = SQLParamDataTypeEnum.valueOf(apiParamEntity.getDataType().toUpperCase());
                        convertedValue = sqlParamDataTypeEnum.convert(paramValue);
                    } else {
                        convertedValue = paramValue;
                    }
                }
                // A null default stores a null entry, so the parameter name is still passed to the
                // executor.
                executorParam.put(paramName, convertedValue);
            }
        }

        // 使用缓存
        Object cached = null;
        // A null from the cache is treated as a miss.
        if (apiInfoDTO.getCacheEnabled()) {
            String cacheKey = createCacheKey(apiPath, executorParam);
            cached = cacheService.get(cacheKey);
            log.debug("({})从缓存中获取 key={}.是否命中:{}", apiPath, cacheKey, (cached != null ? "YES" : "NO"));
        }

        IExecutor executor = ExecutorFactory.getExecutor(executorName);
        ReturnTypeEnum returnTypeEnum;
        // An empty return type falls back to RAW; any other value must match an enum constant once
        // upper-cased.
        if (StrUtil.isEmpty(returnType)) {
            returnTypeEnum = ReturnTypeEnum.RAW;
        } else {
            returnTypeEnum = ReturnTypeEnum.valueOf(returnType.toUpperCase());
        }
        Integer limit = apiInfoDTO.getResultLimit();
        String script = apiInfoDTO.getOptions().getScript();
        String sqlType = apiInfoDTO.getOptions().getType();
        String dataSource = apiInfoDTO.getOptions().getDatasource();
        ExecutorOptions executorOptions = new ExecutorOptions()
                .setScript(script)
                .setSqlType(sqlType)
                .setParam(executorParam)
                .setReturnType(returnTypeEnum)
                .setDatasource(dataSource)
                .setLimit(limit);
        // On a cache hit the executor is not called, although its options were still built.
        Object obj = cached != null ? cached : executor.execute(executorOptions);

        // 设置缓存
        if (apiInfoDTO.getCacheEnabled() && cached == null) {
            // A missing expire time becomes 0L; what 0 means is up to CacheService.
            Long expireTime = Optional.ofNullable(apiInfoDTO.getExpireTime()).orElse(0L);
            // Built from the same sorted map as the lookup, so it equals the key that just missed.
            String cacheKey = createCacheKey(apiPath, executorParam);
            log.debug("缓存数据 key={}", cacheKey);
            cacheService.put(cacheKey, obj, expireTime);
        }

        // 文件下载方式
        String isDownload = request.getParameter("_DOWNLOAD_");
        // Only the exact, case-sensitive string "true" turns on download; "TRUE" gets the normal
        // wrapped response.
        if (isDownload != null && isDownload.equals("true")) {
            String filetype = request.getParameter("_FILETYPE_");
            String filename = request.getParameter("_FILENAME_");
            // The file type is not restricted here; download treats anything other than json as
            // CSV.
            if (StrUtil.isEmpty(filetype)) {
                filetype = "json";
            }
            if (StrUtil.isEmpty(filename)) {
                filename = apiInfoDTO.getName() + "." + filetype;
            } else {
                // The suffix after the last dot is checked: "report" with csv becomes
                // "report.csv", "report.txt" is kept, and "data." becomes "data..csv".
                if (StrUtil.isEmpty(StrUtil.subAfter(filename, ".", true))) {
                    filename = filename + "." + filetype;
                }
            }
            download(response, obj, filename, filetype);
            // The body has already been written to the response, so null is returned instead of a
            // RespEntity.
            return null;
        }
        return RespEntity.success(obj, returnType);
    }


    /**
     * Resolves the definition from the path after /test/api/ the same way exec does, then runs it
     * without auth, client attributes or cache.
     */
    @Operation(description = "<span  style='color: red;'>必须传合法的token</span>", summary = "接口测试.")
    @Parameters({
            @Parameter(name = "param", description = "参数"),
    })
    @RequestMapping(value = "/test/api/**", method = {RequestMethod.GET, RequestMethod.POST})
    public RespEntity<Object> execTest(HttpServletRequest request, @RequestParam(required = false) Map<String, String> requestParamMap) throws Exception {
        ApiInfoDTO apiInfoDTO = getApiInfoByRequest(request);
        if (apiInfoDTO == null) {
            throw new BizException("接口不存在");
        }
        return execApi(apiInfoDTO, requestParamMap);
    }

    /**
     * Runs an API definition sent in the body instead of a stored one, so it can be tried before
     * it is saved.
     */
    @Operation(description = "<span  style='color: red;'>必须传合法的token</span>", summary = "接口测试.")
    @Parameters({
            @Parameter(name = "param", description = "参数"),
    })
    @RequestMapping(value = "/testApi", method = {RequestMethod.GET, RequestMethod.POST})
    public RespEntity<Object> testApiInfo(@RequestBody ApiInfoDTO apiInfoDTO, HttpServletRequest request, @RequestParam(required = false) Map<String, String> requestParamMap) throws Exception {
        // 设置path，处理 path 格式
        String path = apiInfoDTO.getPath().trim();
        // Example: " users/list/ " trims to "users/list/", gets a leading slash, then loses one
        // trailing slash to become "/users/list". Only one trailing separator is removed.
        if (!path.startsWith("/")) {
            path = "/" + path;
            apiInfoDTO.setPath(path);
        }
        if (path.endsWith("/") || path.endsWith("\\")) {
            path = path.substring(0, path.length() - 1);
            apiInfoDTO.setPath(path);
        }

        // A null list is replaced with an empty one so the loop in execApi has something to
        // iterate.
        if (apiInfoDTO.getParamList() == null) {
            apiInfoDTO.setParamList(new ArrayList<>());
        }

        return execApi(apiInfoDTO, requestParamMap);
    }

    /**
     * 执行一个api请求，不处理缓存，不验证权限
     *
     * @param apiInfoDTO     apiInfo
     * @param requestParamMap 请求参数
     * @return 返回请求后结果
     * @throws Exception 异常
     */
    private RespEntity<Object> execApi(ApiInfoDTO apiInfoDTO, Map<String, String> requestParamMap) throws Exception {
        // Unlike exec, every parameter is read from the request, whatever its type; there is no
        // client-attribute branch.
        List<ApiParamEntity> apiParamList = apiInfoDTO.getParamList();
        TreeMap<String, Object> executorParam = new TreeMap<>();
        for (ApiParamEntity apiParamEntity : apiParamList) {
            String paramName = apiParamEntity.getName();
            String paramValue = requestParamMap.get(paramName);
            if (apiParamEntity.getRequired() && StrUtil.isEmpty(paramValue)) {
                throw new BizException("缺少必填参数:" + apiParamEntity.getName());
            }
            if (StrUtil.isEmpty(paramValue)) {
                paramValue = apiParamEntity.getDefaultValue();
            }

            Object convertedValue;
            // An empty data type passes the raw string through, or the default, or null.
            if (StrUtil.isNotEmpty(apiParamEntity.getDataType())) {
                SQLParamDataTypeEnum sqlParamDataTypeEnum = SQLParamDataTypeEnum.valueOf(apiParamEntity.getDataType().toUpperCase());
                convertedValue = sqlParamDataTypeEnum.convert(paramValue);
            } else {
                convertedValue = paramValue;
            }
            executorParam.put(paramName, convertedValue);
        }
        String executorName = apiInfoDTO.getExecutorName();
        String returnType = apiInfoDTO.getReturnType();
        IExecutor executor = ExecutorFactory.getExecutor(executorName);
        ReturnTypeEnum returnTypeEnum;
        if (StrUtil.isEmpty(returnType)) {
            returnTypeEnum = ReturnTypeEnum.RAW;
        } else {
            returnTypeEnum = ReturnTypeEnum.valueOf(returnType.toUpperCase());
        }
        Integer limit = apiInfoDTO.getResultLimit();
        String script = apiInfoDTO.getOptions().getScript();
        String sqlType = apiInfoDTO.getOptions().getType();
        String datasource = apiInfoDTO.getOptions().getDatasource();
        ExecutorOptions executorOptions = new ExecutorOptions()
                .setScript(script)
                .setSqlType(sqlType)
                .setParam(executorParam)
                .setReturnType(returnTypeEnum)
                .setDatasource(datasource)
                .setLimit(limit);
        // Always calls the executor; nothing is read from or written to the cache.
        Object obj = executor.execute(executorOptions);
        return RespEntity.success(obj, returnType);
    }

    /**
     * 文件下载。
     *
     * @param response 响应
     * @param data     数据
     * @param filename 文件名
     * @param fileType 文件类型
     * @throws IOException 异常
     */
    public void download(HttpServletResponse response, Object data, String filename, String fileType) throws IOException {
        response.setContentType("application/octet-stream;charset=UTF-8");

        // URLEncoder turns spaces into "+", and these are swapped for %20 so decoders of the
        // filename* form see spaces. Example: "my report.csv" becomes "my%20report.csv" in both
        // header parameters.
        String encodedFilename = URLEncoder.encode(filename, "UTF-8").replaceAll("\\+", "%20");
        String disposition = "attachment; filename=\"" + encodedFilename + "\";filename*=UTF-8''" + encodedFilename;
        response.setHeader("Content-Disposition", disposition);

        // The comparison ignores case. JSON goes through the character writer and returns, so the
        // output stream below is never opened for it.
        if (fileType.equalsIgnoreCase("json")) {
            String jsonStr = JSONUtil.toJsonStr(data);
            response.getWriter().write(jsonStr);
            return;
        }
        ServletOutputStream os = response.getOutputStream();
        // A UTF-8 byte-order mark is written before any CSV text so readers that sniff it decode
        // the file as UTF-8.
        byte[] bom = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        os.write(bom);
        OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        CsvWriter csvWriter = CsvUtil.getWriter(writer);
        List<String> headerLine = new ArrayList<>();

        // Header and cell order both follow the column list. A row missing a column name gets
        // whatever convert2Str returns for null.
        if (data instanceof DataSetVo) {
            DataSetVo dataSetVo = (DataSetVo) data;
            List<ColumnInfo> columns = dataSetVo.getColumns();
            headerLine = columns.stream().map(ColumnInfo::getName).collect(Collectors.toList());
            csvWriter.writeHeaderLine(headerLine.toArray(new String[0]));
            List<Map<String, Object>> datas = dataSetVo.getDatas();
            for (Map<String, Object> dataMap : datas) {
                List<String> row = new ArrayList<>();
                for (ColumnInfo column : columns) {
                    String name = column.getName();
                    Object obj = dataMap.get(name);
                    String str = Utils.convert2Str(obj);
                    row.add(str);
                }
                csvWriter.writeLine(row.toArray(new String[0]));
            }
            csvWriter.flush();
        } else if (data instanceof Collection<?>) {
            Collection rows = (Collection) data;
            // An empty collection produces a single comment line holding "null" and no header.
            if (rows.isEmpty()) {
                csvWriter.writeComment("null");
                csvWriter.flush();
                return;
            }
            // The first element alone decides how every row is read, so all rows are expected to
            // have the same shape.
            Object first = rows.stream().findFirst().get();
            // The header is the key set of the first map. Keys only in later rows are dropped, and
            // keys missing from a later row give null cells. A row that is not a Map throws
            // ClassCastException.
            if (first instanceof Map) {
                Map map = (Map) first;
                for (Object key : map.keySet()) {
                    String keyStr = key.toString();
                    headerLine.add(keyStr);
                }
                csvWriter.writeHeaderLine(headerLine.toArray(new String[0]));
                for (Object obj : rows) {
                    Map<String, Object> dataMap = (Map<String, Object>) obj;
                    List<String> row = new ArrayList<>();
                    for (String name : headerLine) {
                        Object o = dataMap.get(name);
                        String str = Utils.convert2Str(o);
                        row.add(str);
                    }
                    csvWriter.writeLine(row.toArray(new String[0]));
                }
                csvWriter.flush();
            } else if (first instanceof Collection<?>) {
                for (Object obj : rows) {
                    Collection<Object> row = (Collection<Object>) obj;
                    List<String> rowLine = new ArrayList<>();
                    for (Object cell : row) {
                        String str = Utils.convert2Str(cell);
                        rowLine.add(str);
                    }
                    csvWriter.writeLine(rowLine.toArray(new String[0]));
                }
                csvWriter.flush();
            } else {
                // 非map,集合类型,转为map处理
                JSONObject jsonObject = JSONUtil.parseObj(first);
                headerLine = jsonObject.keySet().stream().map(String::toString).collect(Collectors.toList());
                csvWriter.writeHeaderLine(headerLine.toArray(new String[0]));
                for (Object obj : rows) {
                    JSONObject dataMap = JSONUtil.parseObj(obj);
                    List<String> row = new ArrayList<>();
                    for (String name : headerLine) {
                        Object o = dataMap.get(name);
                        String str = Utils.convert2Str(o);
                        row.add(str);
                    }
                    csvWriter.writeLine(row.toArray(new String[0]));
                }
                csvWriter.flush();
            }
        } else {
            // A single non-collection result becomes one header line and one data line.
            JSONObject jsonObject = JSONUtil.parseObj(data);
            headerLine = jsonObject.keySet().stream().map(String::toString).collect(Collectors.toList());
            csvWriter.writeHeaderLine(headerLine.toArray(new String[0]));
            List<String> row = new ArrayList<>();
            for (String name : headerLine) {
                Object o = jsonObject.get(name);
                String str = Utils.convert2Str(o);
                row.add(str);
            }
            csvWriter.writeLine(row.toArray(new String[0]));
            csvWriter.flush();
        }
    }

    private ApiInfoDTO getApiInfoByRequest(HttpServletRequest request) {
        String path = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
        String bestMatchingPattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
        AntPathMatcher apm = new AntPathMatcher();
        String apiPath = "/" + apm.extractPathWithinPattern(bestMatchingPattern, path);
        return apiInfoService.getApiInfoByPath(apiPath);
    }


    @Operation(description = "<span  style='color: red;'>必须传合法的token</span>", summary = "生成签名")
    @Parameters({
            @Parameter(name = PARAM_APPKEY_NAME, required = true, description = "app标识"),
            @Parameter(name = PARAM_TIMESTAMP_NAME, required = true, description = "时间戳(long类型),1970年1月1日0时到当前的毫秒数"),
            @Parameter(name = PARAM_NONCE_NAME, required = true, description = "一个长度不超过32的唯一值"),
            @Parameter(name = "others", description = "其他业务参数")
    })
    @GetMapping("/api/sign")
    public RespEntity<String> generateSign(@RequestParam(required = false) Map<String, String> requestParamMap) {
        String appkey = requestParamMap.get(PARAM_APPKEY_NAME);
        if (StrUtil.isEmpty(appkey)) {
            throw new BizException("缺少参数: " + PARAM_APPKEY_NAME);
        }
        ApiClientEntity client = apiClientService.getClientByAppKey(appkey);
        if (client == null) {
            throw new BizException("appKey不正确");
        }
        String signStr = Utils.sign(client.getAppSecret(), requestParamMap);
        return RespEntity.success(signStr);
    }

    /**
     * 认证
     *
     * @param apiClient apiClient
     * @param apiPath   apiPath
     * @param paramMap  paramMap
     */
    private void verify(ApiClientEntity apiClient, String apiPath, Map<String, String> paramMap) {

        // 1.判断客户端是否被禁用
        if (!apiClient.getEnabled()) {
            // A disabled client is rejected before any parameter is looked at.
            throw new BizException("appKey被禁用");
        }

        // 2.校验签名所需参数是否齐全
        String appkey = paramMap.get(PARAM_APPKEY_NAME);
        String timestamp = paramMap.get(PARAM_TIMESTAMP_NAME);
        String sign = paramMap.get("_SING_");
        String nonce = paramMap.get(PARAM_NONCE_NAME);

        String errMsgTemp = "该接口需要授权访问，缺少授权相关参数:{}";
        // Hutool's Assert throws IllegalArgumentException with {} filled in, e.g.
        // "该接口需要授权访问，缺少授权相关参数:_TS_".
        Assert.isFalse(StrUtil.isEmpty(appkey), errMsgTemp, PARAM_APPKEY_NAME);
        Assert.isFalse(StrUtil.isEmpty(timestamp), errMsgTemp, PARAM_TIMESTAMP_NAME);
        Assert.isFalse(StrUtil.isEmpty(sign), errMsgTemp, "_SING_");
        Assert.isFalse(StrUtil.isEmpty(nonce), errMsgTemp, PARAM_NONCE_NAME);

        // 3.判断该接口是否在有效时间内
        if (new Date().getTime() - Long.parseLong(timestamp) > DEVIATION * 60 * 1000) {
            // Reached when the timestamp is more than 300000 ms behind the server clock; a
            // 6-minute-old timestamp gives 360000 and is rejected. A non-numeric value makes
            // Long.parseLong throw NumberFormatException before this.
            throw new BizException("请求参数已过期");
        }

        // 4.验证签名
        String appSecret = apiClient.getAppSecret();
        // The signature covers the whole parameter map, business parameters included, and the hex
        // case of the comparison does not matter.
        String sign2 = Utils.sign(appSecret, paramMap);
        if (!sign2.equalsIgnoreCase(sign)) {
            throw new BizException("签名错误");
        }

        // 4.1 随机字符串在有效时间内只能用一次
        long now = new Date().getTime();
        // Before the check, entries whose stored client timestamp is over 5 minutes older than now
        // are purged. This keeps the map within the same window that the timestamp check enforces.
        // The map lives only in this instance's memory.
        usedNonces.values().removeIf(ts -> now - ts > DEVIATION * 60 * 1000);
        // The key includes the app key, so two clients may use the same nonce. putIfAbsent is
        // atomic on ConcurrentHashMap, so when two requests with the same nonce race, only one
        // gets through.
        if (usedNonces.putIfAbsent(appkey + ":" + nonce, Long.parseLong(timestamp)) != null) {
            throw new BizException("请求重复");
        }

        // 5. 验证授权过期时间
        ApiAuthorizationEntity apiAuthorization = authorizationService.getApiAuthorization(appkey, apiPath);
        if (apiAuthorization == null) {
            throw new BizException("接口未授权");
        }
        Date expiryDate = apiAuthorization.getExpiryDate();
        // A null expiry date means the grant never expires.
        if (expiryDate != null && DateUtil.compare(new Date(), expiryDate) > 0) {
            throw new BizException("授权过期");
        }
    }

    /**
     * 为缓存生成一个唯一键
     *
     * @param apiPath       apiPath
     * @param executorParam executorParam
     * @return 结果
     */
    private String createCacheKey(String apiPath, TreeMap<String, Object> executorParam) {
        // Entries are joined in sorted key order as key+value with no separator, then hashed with
        // MD5. Example: {id=5, name=a} gives "id5namea", so the key is apiPath + "_" +
        // md5("id5namea"). A null value adds the text "null".
        String str = executorParam.entrySet().stream().map(v -> v.getKey() + v.getValue()).collect(Collectors.joining());
        return apiPath + "_" + SecureUtil.md5(str);
    }


}
