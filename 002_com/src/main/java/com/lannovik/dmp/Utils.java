/*
 * Static helpers: random IDs, an MD5 signature over sorted request parameters, and conversion of
 * JDBC result sets into JSON text, a DataSetVo of columns and rows, console output or display
 * strings. In toDataSet, column labels and types are read from the metadata once, each column is
 * classified with getJdbcType, and every cell is read through getFieldValue. resultSetToJson and
 * toDataSet close the result set they are given, while printResultSet leaves it open for the
 * caller.
 */
package com.lannovik.dmp;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.id.NanoId;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.db.DbUtil;
import cn.hutool.json.JSONUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.util.Variant;
import com.lannovik.dmp.vo.ColumnInfo;
import com.lannovik.dmp.vo.DataSetVo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils  {

  private static final Logger log = LoggerFactory.getLogger(Utils.class);

  private static final char[] DEFAULT_ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

  /**
   * Returns a 22-character random ID drawn from the 62 symbols of DEFAULT_ALPHABET; QuartzConfig
   * uses it as the id of each job log row.
   */
  public static String nanoId() {
    return NanoId.randomNanoId(null, DEFAULT_ALPHABET,22);
  }


  /**
   * Manual collision check: prints up to 100000 IDs with OK after each one, and returns at the
   * first ID already seen after printing it.
   */
  public static void main(String[] args) {
    Set<String> set=new HashSet<>();
    for (int i = 0; i < 100000; i++) {
      String id=nanoId();
      System.out.println(id);
      if(set.contains(id)){
        System.out.println("重复:" + id);
        return;
      }
      set.add(id);
      System.out.println("OK");
    }
  }


  /**
   * TreeMap sorts the keys so the caller's map order does not matter, the
   * Constants.PARAM_SING_NAME entry is skipped, and the secret is appended last without a key;
   * e.g. {b=2, a=1} with secret s hashes the text a=1&b=2&s. A null secret counts as empty, a null
   * value appears as the text null, and a null map or null key throws.
   */
  public static String sign(String appSecret, Map<String, String> paramMap) {
    appSecret = Optional.ofNullable(appSecret).orElse("");
    Map<String, String> sortedMap = new TreeMap<>(paramMap);
    StringBuilder forSign = new StringBuilder();
    sortedMap.forEach((k, v) -> {
      if (!k.equals(Constants.PARAM_SING_NAME)) {
        forSign.append(k).append("=").append(v).append("&");
      }
    });
    forSign.append(appSecret);
    return SecureUtil.md5(forSign.toString());
  }

  /**
   * 查询结果转为json str
   * @param rs
   * @return
   */
  public static String resultSetToJson(ResultSet rs) throws SQLException {
    List<Map<String, Object>> rowList = new ArrayList<>();
    ResultSetMetaData metaData = rs.getMetaData();
    // Any read error is logged and thrown again, so no partial rows are returned. The result set
    // is closed in every case.
    try {
      int columnCount = metaData.getColumnCount();
      while (rs.next()) {
        //遍历每一行数据,并存入Map<k,v>中
        Map<String, Object> row = new HashMap<>();
        for (int i = 1; i <= columnCount; i++) {
          // Keys are column labels in a HashMap, so a repeated label keeps only its last column's
          // value, and key order in the JSON need not match column order.
          row.put(metaData.getColumnLabel(i), rs.getObject(i));
        }
        rowList.add(row);
      }
    } catch (Exception e) {
      log.error("", e);
      throw e;
    } finally {
      DbUtil.close(rs);
    }
    return JSONUtil.toJsonPrettyStr(rowList);
  }

  /**
   * ResultSet 转换为  DmpDataSet
   *
   * @param rs result set
   * @return dmp data set
   */
  public static DataSetVo toDataSet(ResultSet rs, Integer limit) {
    try {
      ResultSetMetaData metaData = rs.getMetaData();
      int columnCount = metaData.getColumnCount();
      List<ColumnInfo> columnInfoList = new ArrayList<>();

      //列名称-index的映射(解决sql中的字段有重复名称的情况)
      Map<Integer, String> colNameIndexMap = new HashMap<>();
      for (int n = 1; n <= columnCount; n++) {
        String columnName = metaData.getColumnLabel(n);
        String temp = columnName;
        // A label already taken gets _i appended to the growing name until it is unused, e.g.
        // labels a, a, a become a, a_1 and a_1_2 (third: a taken, a_1 taken, then a_1_2); the
        // result serves as column name, column id and row key, so no value is overwritten.
        int i = 1;
        //如果列明重复.通过增加后辍来解决
        while (colNameIndexMap.containsValue(temp)) {
          temp = temp + "_" + i;
          i++;
        }
        colNameIndexMap.put(n, temp);

        int dataType = metaData.getColumnType(n);
        String jdbcType = getJdbcType(dataType);

        ColumnInfo columnInfo = new ColumnInfo();
        columnInfo.setName(temp);
        columnInfo.setId(temp);
        columnInfo.setJdbcType(jdbcType);

        columnInfoList.add(columnInfo);
      }

      List<Map<String, Object>> rowList = new ArrayList<>();
      while (rs.next()) {
        //遍历每一行数据,并存入Map<k,v>中
        Map<String, Object> row = new HashMap<>();
        for (int i = 1; i <= columnCount; i++) {
          // The type is read for each cell, and getFieldValue keeps SQL NULL as null.
          int columnType = metaData.getColumnType(i);
          Object val = getFieldValue(rs, columnType, i);
          row.put(colNameIndexMap.get(i), val);
        }
        rowList.add(row);
        // A null or non-positive limit reads every row; otherwise the check follows the add, so
        // limit 100 stops right after row 100 without fetching row 101.
        if ((limit != null) && (limit > 0) && rowList.size() >= limit) {
          //限量
          break;
        }
      }

      DataSetVo dataSetVo = new DataSetVo();
      dataSetVo.setDatas(rowList);
      dataSetVo.setColumns(columnInfoList);
      return dataSetVo;
    } catch (Exception e) {
      // Failures, including those getFieldValue already wraps, come out as RuntimeException; the
      // finally block still closes rs and ignores close errors.
      throw new RuntimeException(e);
    } finally {
      try {
        rs.close();
      } catch (SQLException sqlException) {
        // 关闭失败时忽略
      }
    }
  }

  /**
   * Gives the coarse label date, time, datetime, number or string; BINARY is counted as number,
   * and unlisted codes such as VARCHAR, BOOLEAN or VARBINARY become string.
   */
  public static String getJdbcType(int dataType) {
    String jdbcType;
    switch (dataType) {
      case Types.DATE:
        jdbcType = "date";
        break;
      case Types.TIME:
        jdbcType = "time";
        break;
      case Types.TIMESTAMP:
        jdbcType = "datetime";
        break;
      //number类型
      case Types.BINARY:
      case Types.BIT:
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.FLOAT:
      case Types.DOUBLE:
      case Types.NUMERIC:
      case Types.DECIMAL:
        jdbcType = "number";
        break;
      //其它按照字符串类型处理
      default:
        jdbcType = "string";
    }
    return jdbcType;
  }

  /**
   * 获取字段的值
   *
   * @param rs          result set
   * @param dataType    字段类型
   * @param columnIndex 字段序号
   * @return 字段的值
   */
  public static Object getFieldValue(ResultSet rs, int dataType, int columnIndex) {
    try {
      Object fieldValue;
      // Read first only to test for null and for Record or Sequence objects; the typed getter
      // below reads the column again.
      Object object = rs.getObject(columnIndex);
      // SQL NULL stays null; the primitive getters below would give 0, 0.0 or false.
      if (object == null) {
        return null;
      }
      if (object instanceof Record || object instanceof Sequence) {
        /**将Record/Sequence数据转为json数据类型返回*/
        String json = Variant.toExportString(object);
        // The export text is parsed into a Jackson tree with the application's ObjectMapper, so
        // the value serializes as nested JSON rather than a quoted string; a parse error ends up
        // as RuntimeException.
        ObjectMapper objectMapper = Application.getObjectMapper();
        return objectMapper.readTree(json);
      }

      // 根据字段类型，获取字段值
      switch (dataType) {
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
          fieldValue = rs.getBinaryStream(columnIndex);
          break;
        case Types.BIT:
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
          fieldValue = rs.getInt(columnIndex);
          break;
        case Types.BIGINT:
          fieldValue = rs.getLong(columnIndex);
          break;
        case Types.FLOAT:
          fieldValue = rs.getFloat(columnIndex);
          break;
        case Types.DOUBLE:
          fieldValue = rs.getDouble(columnIndex);
          break;
        case Types.NUMERIC:
        case Types.DECIMAL:
          fieldValue = rs.getBigDecimal(columnIndex);
          break;
        case Types.DATE:
          /**日期格式化为yyyy-MM-dd*/
          Date date = rs.getDate(columnIndex);
          // Only DATE is turned into yyyy-MM-dd text; TIME and TIMESTAMP keep their java.sql
          // objects.
          fieldValue = DateUtil.format(date, "yyyy-MM-dd");
          break;
        case Types.TIME:
          fieldValue = rs.getTime(columnIndex);
          break;
        case Types.TIMESTAMP:
          fieldValue = rs.getTimestamp(columnIndex);
          break;
        case Types.BOOLEAN:
          fieldValue = rs.getBoolean(columnIndex);
          break;
        case Types.ARRAY:
          fieldValue = rs.getArray(columnIndex);
          break;
        case Types.CLOB:
          fieldValue = rs.getClob(columnIndex);
          break;
        case Types.NCLOB:
          fieldValue = rs.getNClob(columnIndex);
          break;
        case Types.CHAR:
        case Types.NCHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.LONGNVARCHAR:
        default:
          fieldValue = rs.getString(columnIndex);
      }
      return fieldValue;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }


  /**
   * Prints the column labels, then one line per remaining row, with cells joined by two spaces, a
   * bar and two spaces; rs ends past its last row and is not closed.
   */
  public static void printResultSet(ResultSet rs) throws SQLException {
    ResultSetMetaData metaData = rs.getMetaData();
    int columnCount = metaData.getColumnCount();
    List<String> labels = new ArrayList<>(columnCount);
    for (int i = 1; i <= columnCount; i++) {
      String columnLabel = metaData.getColumnLabel(i);
      labels.add(columnLabel);
    }
    System.out.println(String.join("  |  ", labels));

    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    List<String> values = new ArrayList<>();
    while (rs.next()) {
      for (int i = 1; i <= columnCount; i++) {
        int columnType = metaData.getColumnType(i);

        switch (columnType) {
          case   Types.DATE:
            //日期类型格式化为 yyyy-MM-dd HH:mm:ss 格式
            Date date = rs.getDate(i);
            if (Objects.isNull(date)) {
              values.add("null");
            } else {
              // java.sql.Date.toInstant throws UnsupportedOperationException, so the value is
              // copied into a java.util.Date first, then shown in the JVM default time zone.
              values.add(formatter.format(new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()));
            }
            break;
          case   Types.TIMESTAMP:
            Timestamp timestamp = rs.getTimestamp(i);
            if (Objects.isNull(timestamp)) {
              values.add("null");
            } else {
              values.add(formatter.format(timestamp.toLocalDateTime()));
            }
            break;
          default:
            values.add(String.valueOf(rs.getObject(i)));
        }
      }
      System.out.println(String.join("  |  ", values));
      // The list is reused across rows, so it is emptied after each printed line.
      values.clear();
    }
  }

  /**
   * Display text: null gives an empty string, any Date including java.sql subclasses gives
   * yyyy-MM-dd HH:mm:ss, maps and collections give compact JSON, Record or Sequence gives its
   * export text, and anything else goes through String.valueOf.
   */
  public static String convert2Str(Object object) {
    if (object == null) {
      return "";
    }
    if (object instanceof Record || object instanceof Sequence) {
      return Variant.toExportString(object);
    } else if (object instanceof Date) {
      return DateUtil.format((Date) object, "yyyy-MM-dd HH:mm:ss");
    } else if (object instanceof Map) {
      return JSONUtil.toJsonStr(object);
    } else if (object instanceof Collection) {
      return JSONUtil.toJsonStr(object);
    }
    return String.valueOf(object);
  }

}
