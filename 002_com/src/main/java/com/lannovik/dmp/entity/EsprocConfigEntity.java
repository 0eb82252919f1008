/*
 * Holds one row of the dmp_esproc_config table and also binds to an XML element named Esproc, so
 * one set of fields serves MyBatis-Plus persistence, the Swagger schema and JAXB XML. FIELD access
 * makes JAXB read and write the fields directly and ignore the getters and setters. id, configName
 * and splPath are kept out of the XML but are still persisted. Each setter returns the same
 * object, so a configuration can be built in one chained expression.
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@TableName("dmp_esproc_config")
@Schema(description = "集算器环境配置")
@XmlRootElement(name = "Esproc")
@XmlAccessorType(XmlAccessType.FIELD)
@NotProguard
public class EsprocConfigEntity implements Serializable {
    /**
     * Kept fixed for serialization compatibility; as a static field it is also never bound to XML.
     */
    private static final long serialVersionUID = 1L;
    
    @Schema(description = "主键")
    @TableId("id")
    @XmlTransient
    private String id;

    @Schema(description = "此配置项名称", hidden = true)
    @TableField("config_name")
    @XmlTransient
    private String configName;

    /**
     * The element is named charSet, which differs from both the field and the charset column;
     * renaming the field does not change the XML, but changing this name does.
     */
    @Schema(description = "集算器字符编码")
    @TableField("charset")
    @XmlElement(name = "charSet")
    private String charset;

    /**
     * Stored in spl_path but excluded from the XML.
     */
    @Schema(description = "spl文件寻址路径(多个文件逗号分割).可为相对路径，相对路径前面不需要加反斜杠”/”")
    @TableField("spl_path")
    @XmlTransient
    private String splPath;

    @Schema(description = "日期类型的数据格式")
    @TableField("date_format")
    private String dateFormat;

    @Schema(description = "时间等类型的数据格式")
    @TableField("time_format")
    private String timeFormat;

    /**
     * Renamed to dateTimeFormat in XML, while the column stays datetime_format.
     */
    @Schema(description = "日期时间等类型的数据格式")
    @TableField("datetime_format")
    @XmlElement(name = "dateTimeFormat")
    private String datetimeFormat;

    /**
     * Initialized to an empty string rather than null. JAXB leaves null fields out but writes an
     * element for an empty string, so a new instance emits mainPath and tempPath elements even
     * when no path has been set.
     */
    @Schema(description = "集算器主路径，该路径为单一的绝对路径")
    @TableField("main_path")
    private String mainPath = "";

    @Schema(description = "临时文件存储路径，可以使用绝对路径，当设置路径为相对路径时，将设置在主路径下，相对路径不能以'/'或'\\'开头")
    @TableField("temp_path")
    private String tempPath = "";

    /**
     * This Integer and the settings after it have no initializer and stay null until set, so an
     * unset value produces no element in the XML and unboxes with a NullPointerException.
     */
    @Schema(description = "文件缓存区，单位为字节")
    @TableField("buf_size")
    private Integer bufSize;

    @Schema(description = "最大并行数")
    @TableField("parallel_num")
    private Integer parallelNum;

    @Schema(description = "组表文件区块大小")
    @TableField("block_size")
    private Integer blockSize;

    @Schema(description = "多路游标缺省路数")
    @TableField("cursor_parallel_num")
    private Integer cursorParallelNum;

    @Schema(description = "文本类型数据中，代表空值的字符串")
    @TableField("null_strings")
    private String nullStrings;

    @Schema(description = "每次从游标取的记录数")
    @TableField("fetch_count")
    private Integer fetchCount;

    @Schema(description = "二进制文件区块大小")
    @TableField("simple_table_block_size")
    private Integer simpleTableBlockSize;

    @Schema(description = "外部库目录配置")
    @TableField("ext_libs_path")
    private String extLibsPath;

    @Schema(description = "自定义函数注册文件")
    @TableField("custom_function_file")
    private String customFunctionFile;

    /**
     * Plain getters; JAXB does not go through them, because access is by field.
     */
    public String getId(){
        return this.id;
    }

    public String getConfigName() {
        return configName;
    }

    public String getCharset() {
        return charset;
    }

    public String getSplPath() {
        return splPath;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getDatetimeFormat() {
        return datetimeFormat;
    }

    public String getMainPath() {
        return mainPath;
    }

    public String getTempPath() {
        return tempPath;
    }

    public Integer getBufSize() {
        return bufSize;
    }

    public Integer getParallelNum() {
        return parallelNum;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public Integer getCursorParallelNum() {
        return cursorParallelNum;
    }

    public String getNullStrings() {
        return nullStrings;
    }

    public Integer getFetchCount() {
        return fetchCount;
    }

    public Integer getSimpleTableBlockSize() {
        return simpleTableBlockSize;
    }

    public String getExtLibsPath() {
        return extLibsPath;
    }

    public String getCustomFunctionFile() {
        return customFunctionFile;
    }

    /**
     * Setters return this, so new EsprocConfigEntity().setCharset(a).setMainPath(b) sets both
     * fields and yields that same instance. Returning a value also changes the setter signature
     * from the usual void.
     */
    public EsprocConfigEntity setId(String id){
        this.id = id;
        return this;
    }

    public EsprocConfigEntity setConfigName(String configName) {
        this.configName = configName;
        return this;
    }

    public EsprocConfigEntity setCharset(String charset) {
        this.charset = charset;
        return this;
    }

    public EsprocConfigEntity setSplPath(String splPath) {
        this.splPath = splPath;
        return this;
    }

    public EsprocConfigEntity setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
        return this;
    }

    public EsprocConfigEntity setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
        return this;
    }

    public EsprocConfigEntity setDatetimeFormat(String datetimeFormat) {
        this.datetimeFormat = datetimeFormat;
        return this;
    }

    /**
     * Passing null here replaces the empty-string default, and the mainPath element is then
     * omitted from the XML.
     */
    public EsprocConfigEntity setMainPath(String mainPath) {
        this.mainPath = mainPath;
        return this;
    }

    public EsprocConfigEntity setTempPath(String tempPath) {
        this.tempPath = tempPath;
        return this;
    }

    public EsprocConfigEntity setBufSize(Integer bufSize) {
        this.bufSize = bufSize;
        return this;
    }

    public EsprocConfigEntity setParallelNum(Integer parallelNum) {
        this.parallelNum = parallelNum;
        return this;
    }

    public EsprocConfigEntity setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
        return this;
    }

    public EsprocConfigEntity setCursorParallelNum(Integer cursorParallelNum) {
        this.cursorParallelNum = cursorParallelNum;
        return this;
    }

    public EsprocConfigEntity setNullStrings(String nullStrings) {
        this.nullStrings = nullStrings;
        return this;
    }

    public EsprocConfigEntity setFetchCount(Integer fetchCount) {
        this.fetchCount = fetchCount;
        return this;
    }

    public EsprocConfigEntity setSimpleTableBlockSize(Integer simpleTableBlockSize) {
        this.simpleTableBlockSize = simpleTableBlockSize;
        return this;
    }

    public EsprocConfigEntity setExtLibsPath(String extLibsPath) {
        this.extLibsPath = extLibsPath;
        return this;
    }

    /**
     * Last link in the chain: like the others, it stores the value as given and returns the same
     * instance.
     */
    public EsprocConfigEntity setCustomFunctionFile(String customFunctionFile) {
        this.customFunctionFile = customFunctionFile;
        return this;
    }
}
