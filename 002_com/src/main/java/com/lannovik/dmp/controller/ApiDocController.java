/*
 * Builds API documentation from the stored groups and APIs and serves it as Markdown, HTML or PDF.
 * Group trees from ApiGroupService are flattened depth-first into DocNodeVo rows, group rows on
 * branches that hold no API are dropped, and the rows are rendered through a Beetl Markdown
 * template on the classpath. The Markdown then goes through flexmark into a styled HTML page, and
 * for PDF on through openhtmltopdf. Each API's returnDesc JSON metadata is used twice: flattened
 * into a levelled field table, and expanded into a pretty-printed example response.
 */
package com.lannovik.dmp.controller;

import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.lang.Dict;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONConfig;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.lannovik.dmp.entity.ApiGroupEntity;
import com.lannovik.dmp.entity.ApiInfoEntity;
import com.lannovik.dmp.entity.ApiParamEntity;
import com.lannovik.dmp.service.ApiGroupService;
import com.lannovik.dmp.service.ApiInfoService;
import com.lannovik.dmp.vo.ApiInfoDTO;
import com.lannovik.dmp.vo.ApiRespMetadata;
import com.lannovik.dmp.vo.DocDownloadParamsVo;
import com.lannovik.dmp.vo.DocNodeVo;
import com.lannovik.dmp.vo.RespEntity;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.ext.toc.TocExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Document;
import com.vladsch.flexmark.util.data.MutableDataSet;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.ClasspathResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "接口文档")
@RequestMapping("/manage/api/doc")
@RestController("apiDocController")
public class ApiDocController {

    private static final Logger log = LoggerFactory.getLogger(ApiDocController.class);

    @Resource
    private ApiGroupService apiGroupService;

    @Resource
    private ApiInfoService apiInfoService;

    private static final List<String> baseTypes = Arrays.asList("string", "number", "boolean", "date", "datetime");

    @Operation(summary = "下载markdown格式文档")
    @PostMapping("/download")
    public void downloadDoc(@Parameter(hidden = true) HttpServletResponse response,
                            @RequestBody DocDownloadParamsVo docDownloadParamsVo) throws IOException {
        String type = docDownloadParamsVo.getType();

        String[] groupIds = docDownloadParamsVo.getGroupIds();
        String[] apiIds = docDownloadParamsVo.getApiIds();
        String mdDoc = generateMarkdownDoc(groupIds, apiIds);
        if (type.equals("md")) {
            response.setHeader("Content-Disposition", "attachment;filename=api_doc.md");
            response.setContentType("application/octet-stream;charset=UTF-8");
            response.getWriter().write(mdDoc);
        } else if (type.equals("html")) {
            String html = markdownToHtml(mdDoc);
            response.setHeader("Content-Disposition", "attachment;filename=api_doc.html");
            response.setContentType("application/octet-stream;charset=UTF-8");
            response.getWriter().write(html);
        } else if (type.equals("pdf")) {
            String html = markdownToHtml(mdDoc);
            byte[] bytes = html2Pdf(html);
            response.setHeader("Content-Disposition", "attachment;filename=api_doc.pdf");
            response.setContentType("application/octet-stream;charset=UTF-8");
            // PDF is binary, so it goes through the output stream instead of the character writer
            // used by the text formats.
            response.getOutputStream().write(bytes);
        }
    }

    @Operation(summary = "返回markdown格式文档")
    @GetMapping("/markdown")
    public RespEntity<String> markdownDoc(String[] groupIds, String[] apiIds) throws IOException {
        String mdDoc = generateMarkdownDoc(groupIds, apiIds);
        return RespEntity.success(mdDoc);
    }

    @Operation(summary = "返回html格式文档")
    @Parameter(name = "apiId", description = "接口ID", required = true)
    @GetMapping("/html")
    public void html(@RequestParam String apiId, HttpServletResponse response) throws IOException {
        ApiInfoDTO apiInfo = apiInfoService.getApiInfoById(apiId);
        List<ApiParamEntity> apiParams = apiInfoService.getApiParams(apiId);

        DocNodeVo docNodeVo = new DocNodeVo();
        docNodeVo.setName(apiInfo.getName());
        docNodeVo.setDescription(apiInfo.getDescription());
        docNodeVo.setPath(apiInfo.getPath());
        docNodeVo.setAuthRequired(apiInfo.getAuthRequired());
        docNodeVo.setApi(true);
        docNodeVo.setLevel(1);
        docNodeVo.setParamList(apiParams);

        String returnDesc = apiInfo.getReturnDesc();
        String respExample = getRespExample(returnDesc);
        docNodeVo.setRespExample(respExample);

        List<ApiRespMetadata> respMetadataList = new ArrayList<>();
        // The response table lists the root metadata at level 1 and its nested children from level
        // 2 downward; a returnDesc that is not a JSON object leaves the table empty.
        if (JSONUtil.isTypeJSONObject(returnDesc)) {
            JSONObject jsonObj = JSONUtil.parseObj(returnDesc);
            String name = jsonObj.getStr("name");
            String description = jsonObj.getStr("description");
            String type = jsonObj.getStr("type");
            String schema = jsonObj.getStr("schema");

            ApiRespMetadata apiRespMetadata = new ApiRespMetadata();
            apiRespMetadata.setName(name);
            apiRespMetadata.setDescription(description);
            apiRespMetadata.setType(type);
            apiRespMetadata.setSchema(schema);
            apiRespMetadata.setLevel(1);

            JSONArray children = jsonObj.getJSONArray("children");
            respMetadataList.add(apiRespMetadata);
            getMetadataChildren(children, respMetadataList, 2);
        }
        docNodeVo.setRespParamList(respMetadataList);

        // An empty root makes template names plain classpath paths, so "static/..." resolves under
        // the resources root. A new GroupTemplate is built on each request.
        ClasspathResourceLoader resourceLoader = new ClasspathResourceLoader("");
        Configuration cfg = Configuration.defaultConfiguration();
        GroupTemplate gt = new GroupTemplate(resourceLoader, cfg);

        Template t = gt.getTemplate("static/api_doc_template_part.btl");
        t.binding("doc", docNodeVo);
        String md = t.render();
        String html = markdownToHtml(md);

        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(html);
    }

    @Operation(hidden = true)
    @GetMapping("/online")
    public void online(HttpServletResponse response, String[] groupIds, String[] apiIds) throws IOException {
        String mdDoc = generateMarkdownDoc(groupIds, apiIds);
        String html = markdownToHtml(mdDoc);
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(html);
    }

    private String generateMarkdownDoc(String[] groupIds, String[] apiIds) throws IOException {
        // Flattening and filtering run in a fixed order: group ids to drop are collected from the
        // tree first, then the whole tree is flattened, then matching rows are removed.
        List<ApiGroupEntity> groupTree = apiGroupService.getGroupTree(true, groupIds, apiIds);

        List<ApiGroupEntity> forRemoveList = new ArrayList<>();
        markForRemove(groupTree, forRemoveList, new ArrayList<>());

        List<String> forRemoveIdList = forRemoveList.stream().map(ApiGroupEntity::getId)
                .collect(Collectors.toList());

        List<DocNodeVo> list = new ArrayList<>();
        expand(list, groupTree, 0);
        // Drops the first flattened row, which is the level-0 node of the first top-level group,
        // so that group gets no heading of its own in the output.
        list.remove(0);
        // API rows never get an id set, so only group rows can match the ids marked by
        // markForRemove.
        list.removeIf(docNodeVo -> forRemoveIdList.contains(docNodeVo.getId()));

        ClasspathResourceLoader resourceLoader = new ClasspathResourceLoader("");
        Configuration cfg = Configuration.defaultConfiguration();
        GroupTemplate gt = new GroupTemplate(resourceLoader, cfg);

        Template t = gt.getTemplate("static/api_doc_template.btl");
        t.binding("docList", list);
        String doc = t.render();
        log.debug(doc);
        return doc;
    }

    /**
     * Pre-order flattening: each group row is followed by its APIs at level + 1 and then by its
     * child groups, also at level + 1. For a top-level group G holding API a with child group H,
     * the rows are G(0), a(1), H(1). The group's API list is iterated directly, so it must be
     * non-null.
     */
    private void expand(List<DocNodeVo> list, List<ApiGroupEntity> groupTree, int level) {
        for (ApiGroupEntity groupEntity : groupTree) {
            DocNodeVo docNodeVo = new DocNodeVo();
            docNodeVo.setId(groupEntity.getId());
            docNodeVo.setName(groupEntity.getName());
            docNodeVo.setApi(false);
            docNodeVo.setLevel(level);
            List<ApiInfoEntity> apiInfoList = groupEntity.getApiInfoList();
            list.add(docNodeVo);

            for (ApiInfoEntity apiInfoEntity : apiInfoList) {
                DocNodeVo docNodeVo1 = new DocNodeVo();
                docNodeVo1.setName(apiInfoEntity.getName());
                docNodeVo1.setDescription(apiInfoEntity.getDescription());
                docNodeVo1.setPath(apiInfoEntity.getPath());
                docNodeVo1.setAuthRequired(apiInfoEntity.getAuthRequired());
                docNodeVo1.setApi(true);
                docNodeVo1.setLevel(level + 1);
                // Parameters are fetched per API, so a tree with n APIs costs n service calls.
                List<ApiParamEntity> apiParams = apiInfoService.getApiParams(apiInfoEntity.getId());
                docNodeVo1.setParamList(apiParams);

                String returnDesc = apiInfoEntity.getReturnDesc();
                String respExample = getRespExample(returnDesc);
                docNodeVo1.setRespExample(respExample);

                List<ApiRespMetadata> respMetadataList = new ArrayList<>();
                if (JSONUtil.isTypeJSONObject(returnDesc)) {
                    JSONObject jsonObj = JSONUtil.parseObj(returnDesc);
                    String name = jsonObj.getStr("name");
                    String description = jsonObj.getStr("description");
                    String type = jsonObj.getStr("type");
                    String schema = jsonObj.getStr("schema");

                    ApiRespMetadata apiRespMetadata = new ApiRespMetadata();
                    apiRespMetadata.setName(name);
                    apiRespMetadata.setDescription(description);
                    apiRespMetadata.setType(type);
                    apiRespMetadata.setSchema(schema);
                    apiRespMetadata.setLevel(1);

                    JSONArray children = jsonObj.getJSONArray("children");
                    respMetadataList.add(apiRespMetadata);
                    getMetadataChildren(children, respMetadataList, 2);
                }
                docNodeVo1.setRespParamList(respMetadataList);

                list.add(docNodeVo1);
            }

            if (groupEntity.getChildren() != null) {
                expand(list, groupEntity.getChildren(), level + 1);
            }
        }
    }

    /**
     * Appends the metadata tree to list in pre-order, each node tagged with its depth. Called with
     * level 2 under a level-1 root, a child becomes 2 and a grandchild 3, and each node is written
     * before its own children so the table reads top-down.
     */
    private static void getMetadataChildren(JSONArray children, List<ApiRespMetadata> list, int level) {
        if (children == null || children.isEmpty()) return;
        for (Object o : children) {
            // Every child must be a JSON object; any other element fails the cast.
            JSONObject jsonObj = (JSONObject) o;
            String name = jsonObj.getStr("name");
            String description = jsonObj.getStr("description");
            String type = jsonObj.getStr("type");
            String schema = jsonObj.getStr("schema");
            JSONArray children1 = jsonObj.getJSONArray("children");

            ApiRespMetadata apiRespMetadata = new ApiRespMetadata();
            apiRespMetadata.setName(name);
            apiRespMetadata.setDescription(description);
            apiRespMetadata.setType(type);
            apiRespMetadata.setSchema(schema);
            apiRespMetadata.setLevel(level);
            list.add(apiRespMetadata);
            if (children1 != null && !children1.isEmpty()) {
                getMetadataChildren(children1, list, level + 1);
            }
        }
    }

    /**
     * Returns "" when returnDesc is empty or not a JSON object. Otherwise the top-level type
     * decides the body: "array" and "object" recurse through the builders, and anything else
     * becomes a single scalar from convertData. The body is then wrapped in RespEntity.success and
     * pretty-printed.
     */
    private String getRespExample(String returnDesc) {
        if (StrUtil.isEmpty(returnDesc))
            return "";
        // 如果不是json对象，直接返回
        if (!JSONUtil.isTypeJSONObject(returnDesc))
            return "";

        JSONObject metaObject = JSONUtil.parseObj(returnDesc);
        String type = metaObject.getStr("type");

        RespEntity<Object> respEntity;
        if ("array".equalsIgnoreCase(type)) {
            JSONArray jsonArray = buildArrayRespExample(metaObject);
            respEntity = RespEntity.success(jsonArray);
        } else if ("object".equalsIgnoreCase(type)) {
            JSONObject jsonObject = buildObjRespExample(metaObject);
            respEntity = RespEntity.success(jsonObject);
        } else {
            Object exampleVal = convertData(metaObject, type);
            respEntity = RespEntity.success(exampleVal);
        }

        return JSONUtil.toJsonPrettyStr(respEntity);
    }

    /**
     * Builds an example array holding exactly one element, whose shape comes from schema (default
     * "string"). For {"schema":"object","children":[{"name":"id","type":"number","value":1}]} the
     * result is [{"id":1}]; with schema "array" the children become the items of one inner array,
     * as in [[...]]; any other schema adds metaObject's own value.
     */
    private JSONArray buildArrayRespExample(JSONObject metaObject) {
        if (metaObject == null)
            return null;
        // setIgnoreNullValue(false) keeps fields whose metadata has no value, so they appear as
        // null instead of vanishing from the example.
        JSONConfig jsonConfig = JSONConfig.create().setIgnoreNullValue(false);
        JSONArray jsonArray = new JSONArray(jsonConfig);

        String schema = metaObject.getStr("schema");
        if (schema == null)
            schema = "string";
        // A missing children array becomes empty, giving an empty inner array or object instead of
        // a null-pointer failure in the loops.
        JSONArray children = ObjectUtil.defaultIfNull(metaObject.getJSONArray("children"), new JSONArray());
        if ("array".equalsIgnoreCase(schema)) {
            JSONArray jsonArray1 = new JSONArray(jsonConfig);
            jsonArray.add(jsonArray1);
            for (Object object : children) {
                JSONObject temp = (JSONObject) object;
                String type = temp.getStr("type");
                if ("array".equalsIgnoreCase(type)) {
                    JSONArray jsonArray2 = buildArrayRespExample(temp);
                    jsonArray1.add(jsonArray2);
                } else if ("object".equalsIgnoreCase(type)) {
                    JSONObject jsonObject = buildObjRespExample(temp);
                    jsonArray1.add(jsonObject);
                } else {
                    Object exampleVal = convertData(temp, type);
                    jsonArray1.add(exampleVal);
                }
            }
        } else if ("object".equalsIgnoreCase(schema)) {
            JSONObject jsonObject = new JSONObject(jsonConfig);
            for (Object object : children) {
                JSONObject temp = (JSONObject) object;
                String type = temp.getStr("type");
                String name = temp.getStr("name");
                if ("array".equalsIgnoreCase(type)) {
                    JSONArray jsonArray2 = buildArrayRespExample(temp);
                    jsonObject.set(name, jsonArray2);
                } else if ("object".equalsIgnoreCase(type)) {
                    JSONObject jsonObject1 = buildObjRespExample(temp);
                    jsonObject.set(name, jsonObject1);
                } else {
                    Object exampleVal = convertData(temp, type);
                    jsonObject.set(name, exampleVal);
                }
            }
            jsonArray.add(jsonObject);
        } else {
            // schema是基本类型
            Object exampleVal = convertData(metaObject, schema);
            jsonArray.add(exampleVal);
        }

        return jsonArray;
    }

    /**
     * Builds an example object with one key per child name, recursing for "array" and "object"
     * children and using convertData for the rest. Children sharing a name overwrite each other,
     * so the last one wins.
     */
    private JSONObject buildObjRespExample(JSONObject metaObject) {
        if (metaObject == null)
            return null;

        JSONConfig jsonConfig = JSONConfig.create().setIgnoreNullValue(false);
        JSONObject jsonObject = new JSONObject(jsonConfig);
        JSONArray children = ObjectUtil.defaultIfNull(metaObject.getJSONArray("children"), new JSONArray());
        for (Object object : children) {
            JSONObject temp = (JSONObject) object;
            String name = temp.getStr("name");
            String type = temp.getStr("type");
            if ("array".equalsIgnoreCase(type)) {
                JSONArray jsonArray = buildArrayRespExample(temp);
                jsonObject.set(name, jsonArray);
            } else if ("object".equalsIgnoreCase(type)) {
                JSONObject jsonObject1 = buildObjRespExample(temp);
                jsonObject.set(name, jsonObject1);
            } else {
                Object exampleVal = convertData(temp, type);
                jsonObject.set(name, exampleVal);
            }
        }

        return jsonObject;
    }

    /**
     * Builds an object from a field list: scalar types take their value, and other types recurse
     * into their children. An "array" field wraps the child object in a one-element array.
     */
    private JSONObject buildRespExample(JSONArray fieldList) {
        if (fieldList == null) return null;

        JSONObject jsonObject = new JSONObject();
        for (Object object : fieldList) {
            JSONObject temp = (JSONObject) object;
            String name = temp.getStr("name");
            String type = temp.getStr("type");
            JSONArray children = temp.getJSONArray("children");
            List<String> baseTypes = Arrays.asList("string", "number", "boolean", "date", "datetime");
            // type must be present on every field, because it is lowered before the lookup.
            if (baseTypes.contains(type.toLowerCase())) {
                Object val = convertData(temp, type);
                jsonObject.set(name, val);
            } else {
                JSONObject o = buildRespExample(children);
                if (type.equalsIgnoreCase("array")) {
                    JSONArray array = new JSONArray();
                    array.add(o);
                    jsonObject.set(name, array);
                } else {
                    jsonObject.set(name, o);
                }
            }

        }
        return jsonObject;
    }

    /**
     * Maps the metadata's "value" onto the declared type: "string" gives a string, "number" a
     * BigDecimal and "boolean" a Boolean, ignoring case. Date, datetime and unknown types fall
     * back to the string form. A missing "value" yields null, since the initial "" is overwritten
     * on every path.
     */
    private Object convertData(JSONObject val, String type) {
        Object exampleVal = "";
        if (type.equalsIgnoreCase("string")) {
            exampleVal = val.getStr("value");
        } else if (type.equalsIgnoreCase("number")) {
            exampleVal = val.getBigDecimal("value");
        } else if (type.equalsIgnoreCase("boolean")) {
            exampleVal = val.getBool("value");
        } else {
            exampleVal = val.getStr("value");
        }
        return exampleVal;
    }


    /**
     * Walks the tree depth-first, with context holding the run of API-less groups seen since the
     * last group that had APIs. Reaching a leaf (children null) moves that run into forRemoveList.
     * Trace: A (empty) with children B (empty leaf) then C (has APIs) marks A and B at B, and C
     * then unmarks its ancestor A, leaving only B. A children list that is empty rather than null
     * counts as a branch, so its run is carried on to the next leaf instead of flushed.
     */
    private void markForRemove(List<ApiGroupEntity> groupTree, List<ApiGroupEntity> forRemoveList, List<ApiGroupEntity> context) {
        for (ApiGroupEntity groupEntity : groupTree) {
            if (!groupEntity.getApiInfoList().isEmpty()) {
                context.clear();
                // its ancestors, marked at an empty leaf before it, have APIs below them after all
                forRemoveList.removeIf(ancestor -> groupEntity.getPath().startsWith(ancestor.getPath() + "/"));
            } else {
                context.add(groupEntity);
            }
            if (groupEntity.getChildren() == null) {
                if (!context.isEmpty()) {
                    forRemoveList.addAll(context);
                    context.clear();
                }
            } else {
                markForRemove(groupEntity.getChildren(), forRemoveList, context);
            }
        }
    }

    /**
     * Renders Markdown to an HTML fragment with table-of-contents support, whose block gets the
     * md-toc class and the title 目录, and with pipe tables. The fragment is then placed into a full
     * page along with the CSS.
     */
    private String markdownToHtml(String md) {
        MutableDataSet options = new MutableDataSet();
        options.set(TocExtension.DIV_CLASS, "md-toc");
        options.set(TocExtension.TITLE, "目录");
        options.set(Parser.EXTENSIONS, Arrays.asList(TocExtension.create(), TablesExtension.create()));
        Parser parser = Parser.builder(options).build();
        Document document = parser.parse(md);
        HtmlRenderer renderer = HtmlRenderer.builder(options).build();
        String body = renderer.render(document);

        String tpl = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "    <head>\n" +
                "    <style>\n" +
                "        {css}\n" +
                "    </style>\n" +
                "    </head>\n" +
                "    <body>\n" +
                "        {body}\n" +
                "    </body>\n" +
                "</html>\n";
        // The stylesheet is read from the classpath on every call and inlined, so the HTML file
        // works on its own without outside assets.
        String css = ResourceUtil.readUtf8Str("static/doc.css");
        // StrUtil.format fills the {css} and {body} placeholders of the page template by name from
        // the Dict.
        return StrUtil.format(tpl, new Dict().set("css", css).set("body", body));
    }

    private byte[] html2Pdf(String html) throws IOException {
        // Converts the HTML page to PDF in memory and returns the bytes. A null base URI means
        // relative links or images in the HTML have nothing to resolve against.
        PdfRendererBuilder builder = new PdfRendererBuilder();
        ClassPathResource classPathResource = new ClassPathResource("static/fonts/simsun.ttf");
        // The font stream is opened before rendering and closed by try-with-resources only after
        // run(). The font supplier reads it during run(), so rendering must stay inside this
        // block.
        try (InputStream inputStream = classPathResource.getInputStream()) {
            builder.useFastMode();
            builder.withHtmlContent(html, null);
            // 注册宋体字体以输出中文
            builder.useFont(() -> inputStream, "Songti", 400, BaseRendererBuilder.FontStyle.NORMAL, true);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            builder.toStream(os);
            builder.run();
            return os.toByteArray();
        }
    }
}
