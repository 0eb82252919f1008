package com.lannovik.dmp;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import com.quatafen.app.config.ConfigUtil;
import com.quatafen.common.DBTypes;
import com.quatafen.common.ISessionFactory;
import com.quatafen.dm.Env;
import com.lannovik.dmp.entity.DataSourceConfigEntity;
import com.lannovik.dmp.entity.EsprocConfigEntity;
import com.lannovik.dmp.service.DataSourceConfigService;
import com.lannovik.dmp.service.EsprocConfigService;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.sql.DataSource;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 初始化集算器配置信息
 */
@Component("environmentManager")
public class EnvironmentManager {

    private static final Logger log = LoggerFactory.getLogger(EnvironmentManager.class);

    @Resource
    private EsprocConfigService esprocConfigService;


    @Resource
    private DataSourceConfigService dataSourceConfigService;

    @Resource
    @NotProguard
    private DataSource dataSource;


    /**
     * 存储已经加载进入集算器环境的数据源
     */
    private static final Map<String, HikariDataSource> LOADED_DATA_SOURCE = new ConcurrentHashMap<>();


    /**
     * 加载集算器的配置信息
     */
    @PostConstruct
    @Order(1)
    public String loadEsprocEnv() throws Exception {
        // Builds the Config/Runtime XML (DBList plus Esproc) and loads it into esProc. It returns
        // the XML, or "" on any failure. Errors are logged, not rethrown, so startup continues
        // without this configuration.
        log.info("开始加载集算器配置环境....");
        EsprocConfigEntity esprocConfig = esprocConfigService.getEsprocConfig();
        //寻找数据源配置信息
        dataSourceConfigService.listDataSourceConfig();

        //拼接集算器环境字符串
        //利用 DOM API来生成 XML
        String raqsoftConfig = "";
        // raqsoftConfig stays "" until serialisation succeeds, so the error log shows the XML only
        // when the failure came at or after ConfigUtil.load.
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
            Document document = docBuilder.newDocument();
            //生成根节点
            Element root = document.createElement("Config");
            document.appendChild(root);
            //Runtime
            Element runtimeNode = document.createElement("Runtime");
            root.appendChild(runtimeNode);
            //DBList
            createDBListNode(document, runtimeNode);

            //集算器配置为空时只记录错误，不生成<Esproc>节点
            if (esprocConfig == null) {
                // A null configuration leaves the Esproc element out, but DBList is still loaded.
                log.error("未能加载集算器配置信息中<Esproc>节点的数据，请检查集算器配置信息是否初始化");
            } else {
                //jaxb 将实体类转换成xml文档
                JAXBContext jaxbContext = JAXBContext.newInstance(EsprocConfigEntity.class);
                Marshaller marshaller = jaxbContext.createMarshaller();
                // 设置是否格式化生成的xml串
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
                dbFactory.setNamespaceAware(false);
                Document esprocDocument = docBuilder.newDocument();
                marshaller.marshal(esprocConfig, esprocDocument);
                Element esprocNode = esprocDocument.getDocumentElement();
                //手工添加splPath节点
                String splPath = esprocConfig.getSplPath();
                Element splPathListNode = esprocDocument.createElement("splPathList");
                esprocNode.appendChild(splPathListNode);
                if (StrUtil.isNotEmpty(splPath)) {
                    // A comma list becomes one splPath element per entry. For example "a,b" gives
                    // two elements, and "a,,b" gives three with an empty middle one. Trailing
                    // empty entries are dropped by split.
                    for (String path : splPath.split(",")) {
                        Element splPathNode = esprocDocument.createElement("splPath");
                        splPathNode.setTextContent(path);
                        splPathListNode.appendChild(splPathNode);
                    }
                }
                //手工添加extLibsPath
                Element extLibsPathNode = esprocDocument.createElement("extLibsPath");
                // extLibsPath is always the relative name importLibs. It is not taken from the
                // stored configuration.
                extLibsPathNode.setTextContent("importLibs");
                esprocNode.appendChild(extLibsPathNode);
                //手工添加importLibs
                Element importLibsNode = esprocDocument.createElement("importLibs");
                esprocNode.appendChild(importLibsNode);
                // Each subdirectory of ./importLibs, relative to the working directory, becomes
                // one lib entry. Plain files are ignored, and a missing directory leaves
                // importLibs empty.
                File importLibsDir = FileUtil.file(".","importLibs");
                if (FileUtil.isDirectory(importLibsDir)){
                    // listFiles returns null on an I/O error, which is checked below.
                    File[] subDirs = importLibsDir.listFiles(File::isDirectory);
                    if (subDirs!=null){
                        for (File subDir : subDirs) {
                            String dirName = subDir.getName();
                            if (StrUtil.isNotEmpty(dirName)){
                                Element libNode = esprocDocument.createElement("lib");
                                libNode.setTextContent(dirName);
                                importLibsNode.appendChild(libNode);
                            }
                        }
                    }

                }


                // A deep copy, so the splPath, extLibsPath and importLibs children come along.
                Node importedNode = document.importNode(esprocNode, true);
                runtimeNode.appendChild(importedNode);
            }

            raqsoftConfig = this.documentToString(document);
            log.debug("创建集算器配置 raqsoftConfig.xml => \n{}", maskPasswords(raqsoftConfig));
            // The bytes are UTF-8, which matches the transformer's default encoding named in the
            // XML declaration.
            ByteArrayInputStream inStream = IoUtil.toStream(raqsoftConfig, StandardCharsets.UTF_8);
            ConfigUtil.load(inStream, true);
            log.info("集算器环境加载完成");
            return raqsoftConfig;
        } catch (Exception e) {
            log.error(StrUtil.format("加载集算器配置信息出错,生成的配置信息如下:\n{}", maskPasswords(raqsoftConfig)), e);
            return "";
        }
    }


    @PostConstruct
    @Order(2)
    public void loadDataSourceEnv() {
        // The internal session factory is registered under the reserved name first. Then every
        // enabled configured source is registered under its own name.
        log.info("开始加载数据库连接池环境....");
        try {
            ISessionFactory internalSF = SolidDataSourceSessionFactory.createInternal(this.dataSource);
            Env.setDBSessionFactory(Constants.INTERNAL_DS_NAME, internalSF);
            List<DataSourceConfigEntity> dsList = dataSourceConfigService.listDataSourceConfig();
            //遍历启用的数据源，创建连接池并加载到集算器环境
            for (DataSourceConfigEntity dataSourceConfig : dsList) {
                //跳过已禁用的数据源
                if (!dataSourceConfig.getEnabled()) {
                    continue;
                }
                HikariDataSource dataSource = null;
                String dsName = dataSourceConfig.getName();
                //忽略系统预留名字
                if (dsName.equalsIgnoreCase(Constants.INTERNAL_DS_NAME)) {
                    continue;
                }
                String type = dataSourceConfig.getType();
                DBTypes.getDBType(type);
                try {
                    log.debug("创建名字为[{}]的连接池", dsName);
                    dataSource = createDatasource(dataSourceConfig);
                    //把数据源存放到缓存中
                    LOADED_DATA_SOURCE.put(dsName, dataSource);
                } catch (Exception e) {
                    log.error(StrUtil.format("加载数据源[{}]配置信息出错", dataSourceConfig.getName()), e);
                    if (dataSource != null) {
                        try {
                            dataSource.close();
                        } catch (Exception ignored) {
                        }
                    }
                } finally {
                    // The finally block registers the session factory even when the pool could not
                    // be built. EsprocDataSource resolves the pool through DataSourceFactory on
                    // use, and a cache miss there retries creation via reloadDataSource.
                    DataSourceFactory dataSourceFactory = new DataSourceFactory(this);
                    EsprocDataSource esprocDataSource = new EsprocDataSource(dsName, dataSourceFactory);
                    log.debug("加载[{}]连接池到集算器环境", dsName);
                    ISessionFactory sf = SolidDataSourceSessionFactory.create(esprocDataSource, dataSourceConfig);
                    Env.setDBSessionFactory(dsName, sf);
                }

            }
        } catch (Exception e) {
            log.error("", e);
        }
        log.info("加载数据库连接池环境完成");
    }

    /**
     * Returns the live cache, not a copy, so changes made by callers affect lookups.
     */
    public Map<String, HikariDataSource> getLoadedDataSource() {
        return LOADED_DATA_SOURCE;
    }

    /**
     * The removed pool is not closed here. The session factory is removed so the next lookup
     * rebuilds both.
     */
    public void deleteLoadedDataSource(String dsName) {
        LOADED_DATA_SOURCE.remove(dsName);
        //从集算器环境中删除，提供重新加载的机会
        Env.deleteDBSessionFactory(dsName);
    }

    /**
     * Builds a new pool and replaces any cached one without closing it. The enabled flag is not
     * checked. It returns null when no configuration exists, and exceptions from pool creation
     * propagate.
     */
    public HikariDataSource reloadDataSource(String dsName) {
        DataSourceConfigEntity dataSourceConfig = dataSourceConfigService.getDataSourceConfig(dsName);
        if (dataSourceConfig == null) {
            log.error("名字为{}的数据源没有找到相关配置", dsName);
            return null;
        }
        HikariDataSource dataSource = createDatasource(dataSourceConfig);
        //把数据源存放到缓存中
        LOADED_DATA_SOURCE.put(dsName, dataSource);
        log.debug("将数据源[{}]增加到缓存中", dsName);
        String type = dataSourceConfig.getType();
        DBTypes.getDBType(type);
        log.debug("加载[{}]连接池到集算器环境", dsName);
        DataSourceFactory dataSourceFactory = new DataSourceFactory(this);
        EsprocDataSource esprocDataSource = new EsprocDataSource(dsName, dataSourceFactory);
        ISessionFactory sf = SolidDataSourceSessionFactory.create(esprocDataSource, dataSourceConfig);
        Env.setDBSessionFactory(dsName, sf);
        return dataSource;
    }

    /**
     * Lazy lookup. While a name has no configuration, every call queries the configuration again
     * and returns null. A missing pool is built under the lock, so concurrent first uses of a
     * name build one pool.
     */
    public HikariDataSource getDataSource(String dsName) {
        HikariDataSource dataSource = LOADED_DATA_SOURCE.get(dsName);
        if (dataSource == null) {
            synchronized (this) {
                dataSource = LOADED_DATA_SOURCE.get(dsName);
                if (dataSource == null) {
                    dataSource = reloadDataSource(dsName);
                }
            }
        }
        return dataSource;
    }

    /**
     * Constructing HikariDataSource starts the pool at once, so a bad URL, driver or credentials
     * throws here. getIdleTimeout, and the Integer pool sizes if they are boxed, must be non-null.
     */
    private HikariDataSource createDatasource(DataSourceConfigEntity dataSourceConfig) {
        HikariConfig config = new HikariConfig();
        config.setPoolName(dataSourceConfig.getName());
        config.setJdbcUrl(dataSourceConfig.getUrl());
        config.setDriverClassName(dataSourceConfig.getDriver());
        config.setUsername(dataSourceConfig.getUsername());
        config.setPassword(dataSourceConfig.getPassword());
        config.setMinimumIdle(dataSourceConfig.getMinimumIdle());
        config.setMaximumPoolSize(dataSourceConfig.getMaxPoolSize());
        config.setIdleTimeout(dataSourceConfig.getIdleTimeout().intValue());
        config.setPoolName(dataSourceConfig.getName());
        config.setConnectionTimeout(dataSourceConfig.getConnectionTimeout());
        config.setIdleTimeout(dataSourceConfig.getIdleTimeout().intValue());
        String testQuery = dataSourceConfig.getTestQuery();
        // Without a test query, Hikari validates connections with the JDBC isValid check.
        if (StrUtil.isNotEmpty(testQuery)) {
            config.setConnectionTestQuery(testQuery);
        }
        // The keepalive is fixed at 10000 ms and is not taken from the configuration.
        config.setKeepaliveTime(10000L);
        //config创建数据源
        HikariDataSource dataSource = new HikariDataSource(config);
        log.debug("创建数据库连接池:{}", dataSourceConfig.getName());
        return dataSource;


    }

    /**
     * Writes one DB element per enabled source. Unlike loadDataSourceEnv, the reserved internal
     * name is not skipped here.
     */
    private void createDBListNode(Document document, Element runtimeNode) {
        Element dbListNode = document.createElement("DBList");
        dbListNode.setAttribute("encryptLevel", "0");
        runtimeNode.appendChild(dbListNode);
        List<DataSourceConfigEntity> dsList = dataSourceConfigService.listDataSourceConfig();

        for (DataSourceConfigEntity dataSourceConfig : dsList) {
            if (!dataSourceConfig.getEnabled()) {
                continue;
            }
            // <DB name="tempdb">
            Element dbNode = document.createElement("DB");
            dbNode.setAttribute("name", dataSourceConfig.getName());
            dbListNode.appendChild(dbNode);
            //<property name="url" value="jdbc:h2:mem:btsjdb;mode=oracle;DATABASE_TO_UPPER=FALSE"/>
            Element propertyNode = document.createElement("property");
            propertyNode.setAttribute("name", "url");
            propertyNode.setAttribute("value", dataSourceConfig.getUrl());
            dbNode.appendChild(propertyNode);
            // <property name="driver" value="org.h2.Driver"/>
            propertyNode = document.createElement("property");
            propertyNode.setAttribute("name", "driver");
            propertyNode.setAttribute("value", dataSourceConfig.getDriver());
            dbNode.appendChild(propertyNode);

            // 	<property name="type" value="other"/>
            propertyNode = document.createElement("property");
            propertyNode.setAttribute("name", "type");
            propertyNode.setAttribute("value", dataSourceConfig.getType());
            dbNode.appendChild(propertyNode);

            // <property name="user" value=""/>
            propertyNode = document.createElement("property");
            propertyNode.setAttribute("name", "user");
            propertyNode.setAttribute("value", dataSourceConfig.getUsername());
            dbNode.appendChild(propertyNode);

            // <property name="password" value=""/>
            propertyNode = document.createElement("property");
            propertyNode.setAttribute("name", "password");
            propertyNode.setAttribute("value", dataSourceConfig.getPassword());
            dbNode.appendChild(propertyNode);

            //<property name="batchSize" value='1000'/>
            propertyNode = document.createElement("property");
            propertyNode.setAttribute("name", "batchSize");
            // A null batch size is written as an empty value.
            String batchSize = dataSourceConfig.getBatchSize() != null ? dataSourceConfig.getBatchSize().toString() : "";
            propertyNode.setAttribute("value", batchSize);
            dbNode.appendChild(propertyNode);

            //<property name="autoConnect" value='true'/>
            propertyNode = document.createElement("property");
            propertyNode.setAttribute("name", "autoConnect");
            // This flag and the other Boolean flags below are converted with toString, so each
            // must be non-null or the whole configuration load fails.
            propertyNode.setAttribute("value", dataSourceConfig.getAutoConnect().toString());
            dbNode.appendChild(propertyNode);

            //<property name="useSchema" value='true'/>
            propertyNode = document.createElement("property");
            propertyNode.setAttribute("name", "useSchema");
            propertyNode.setAttribute("value", dataSourceConfig.getUseSchema().toString());
            dbNode.appendChild(propertyNode);

            //	<property name="addTilde" value='false'/>
            propertyNode = document.createElement("property");
            propertyNode.setAttribute("name", "addTilde");
            propertyNode.setAttribute("value", dataSourceConfig.getAddTilde().toString());
            dbNode.appendChild(propertyNode);

            //<property name="dbCharset" value=""/>
            propertyNode = document.createElement("property");
            propertyNode.setAttribute("name", "dbCharset");
            propertyNode.setAttribute("value", dataSourceConfig.getDbCharset());
            dbNode.appendChild(propertyNode);

            //<property name="clientCharset" value=""/>
            propertyNode = document.createElement("property");
            propertyNode.setAttribute("name", "clientCharset");
            propertyNode.setAttribute("value", dataSourceConfig.getClientCharset());
            dbNode.appendChild(propertyNode);

            //<property name="needTransContent" value='true'/>
            propertyNode = document.createElement("property");
            propertyNode.setAttribute("name", "needTransContent");
            propertyNode.setAttribute("value", dataSourceConfig.getNeedTransContent().toString());
            dbNode.appendChild(propertyNode);

            //<property name="needTransSentence" value='true'/>
            propertyNode = document.createElement("property");
            propertyNode.setAttribute("name", "needTransSentence");
            propertyNode.setAttribute("value", dataSourceConfig.getNeedTransSentence().toString());
            dbNode.appendChild(propertyNode);

            //<property name="needTransContent" value='true'/>
            propertyNode = document.createElement("property");
            propertyNode.setAttribute("name", "needTransContent");
            propertyNode.setAttribute("value", dataSourceConfig.getNeedTransContent().toString());
            dbNode.appendChild(propertyNode);

            //<property name="caseSentence" value='true'/>
            propertyNode = document.createElement("property");
            propertyNode.setAttribute("name", "caseSentence");
            propertyNode.setAttribute("value", dataSourceConfig.getCaseSentence().toString());
            dbNode.appendChild(propertyNode);
        }
    }


    /**
     * The configuration XML with the value of each password property replaced by asterisks, for
     * the log.
     */
    private static String maskPasswords(String xml) {
        return xml.replaceAll("(<property name=\"password\" value=\")[^\"]*", "$1******");
    }

    /**
     * 将文档对象转成xml字符串
     *
     * @param document dom文档
     * @return 返回对应的xml字符串
     * @throws TransformerException 异常
     */
    private String documentToString(Document document) throws TransformerException {
        // 使用 DOM API 将文档转换为 XML 字符串
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        //format
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This is the JDK transformer's key for indent width. It gives four spaces per level when
        // INDENT is yes.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        // Keeps the XML declaration in the output, so the loaded text names its encoding.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

        DOMSource domSource = new DOMSource(document);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        transformer.transform(domSource, result);

        return writer.toString();
    }
}
