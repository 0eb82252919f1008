/*
 * Provides an expression-engine function that decides at evaluation time what to do from
 * functionName: symmetric encryption or decryption, random ID card numbers and full names, and
 * birthday, sex or region name read from an 18-character ID card number. optimize only optimizes
 * the parameter tree, so all work happens in calculate, which sends the call to one private
 * handler. Each handler evaluates its leaf parameter expressions against the context, accepts only
 * String or null values, and throws RQException with an EngineMessage text for any other type. The
 * option string selects region detail and whether encrypt decrypts instead. Random values come
 * from RandomInfo and region names from RegionalismCode201912.
 */
package com.lannovik.dmp.fun;

import cn.hutool.core.util.EnumUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.symmetric.SymmetricAlgorithm;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.expression.Node;
import com.quatafen.resources.EngineMessage;
import com.lannovik.dmp.NotProguard;

import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * param, functionName and option are not declared here, so they are inherited from Function and
 * set before calculate runs.
 */
@NotProguard
public class SolidFunctions extends Function {

    /**
     * Returns this node rather than a computed constant, so every evaluation goes through
     * calculate again.
     */
    public Node optimize(Context ctx) {
        if (param != null) {
            param.optimize(ctx);
        }

        return this;
    }


    /**
     * Names are matched case-insensitively, so "ENCRYPT" and "encrypt" reach the same handler; a
     * name matching none of the six throws with the unknown-function message.
     */
    public Object calculate(Context context) {

        if ("encrypt".equalsIgnoreCase(functionName)) {
            return encrypt(context);
        }

        if ("randomIDCardNo".equalsIgnoreCase(functionName)) {
            return randomIDCardNo(context);
        }

        if ("randomFullName".equalsIgnoreCase(functionName)) {
            return randomFullName(context);
        }

        if ("getBirthdayByIDCardNo".equalsIgnoreCase(functionName)) {
            return getBirthdayByIDCardNo(context);
        }

        if ("getSexByIDCardNo".equalsIgnoreCase(functionName)) {
            return getSexByIDCardNo(context);
        }

        if ("getRegionNameByIDCardNo".equalsIgnoreCase(functionName)) {
            return getRegionNameByIDCardNo(context);
        }

        MessageManager mm = EngineMessage.get();
        throw new RQException(functionName + mm.getMessage("Expression.unknownFunction"));
    }

    /**
     * Option letters are checked independently: "f" asks for the full path, "c" for city level and
     * "d" for district level. Because "d" is tested after "c", the option "cd" gives district, and
     * with no letters the level stays "provincial".
     */
    private String getRegionNameByIDCardNo(Context context) {
        String idCardNo = "";
        String result =  "";
        String regionLevel =  "provincial";
        boolean fullPath =  false;
        if(StrUtil.isNotBlank(this.option)){
            if(option.indexOf("f") > -1){
                fullPath = true;
            }
            if(option.indexOf("c") > -1){
                regionLevel = "city";
            }
            if(option.indexOf("d") > -1){
                regionLevel = "district";
            }
        }
        if (param != null) {
            // Only a single parameter written without commas is read; any other shape leaves
            // idCardNo empty, and the length check below then rejects it.
            if (param.getType() == IParam.Normal) { // 没有括号的参数
                Object obj = param.getLeafExpression().calculate(context);
                if(obj instanceof String){
                    idCardNo = (String) obj;
                }else{
                    if(obj != null){
                        MessageManager mm = EngineMessage.get();
                        throw new RQException(functionName + mm.getMessage("function.paramTypeError"));
                    }
                }
            }

        }
        // A missing or null parameter leaves the empty string and fails here with the same type
        // error as a wrong type. Only the length is checked, so non-digit characters get through
        // to the lookup.
        if(idCardNo.length() != 18){
            MessageManager mm = EngineMessage.get();
            throw new RQException(functionName + mm.getMessage("function.paramTypeError"));
        }
        // The region code is the first six characters, for example "110105" from
        // "110105199001151234".
        String regionCode = idCardNo.substring(0,6);
        RegionalismCode201912 regionalismCode201912 = new RegionalismCode201912();
        result = regionalismCode201912.getRegionName(regionCode, regionLevel, fullPath);
        return result;
    }

    private String getSexByIDCardNo(Context context) {
        String idCardNo = "";
        String result = null;
        if (param != null) {
            if (param.getType() == IParam.Normal) { // 没有括号的参数
                Object obj = param.getLeafExpression().calculate(context);
                if(obj instanceof String){
                    idCardNo = (String) obj;
                }else{
                    if(obj != null){
                        MessageManager mm = EngineMessage.get();
                        throw new RQException(functionName + mm.getMessage("function.paramTypeError"));
                    }
                }
            }

        }
        if(idCardNo.length() != 18){
            MessageManager mm = EngineMessage.get();
            throw new RQException(functionName + mm.getMessage("function.paramTypeError"));
        }
        // Reads the 17th character (index 16); a non-digit there makes parseInt throw
        // NumberFormatException. For "110105199001151234" the digit is 3, which is odd, so the
        // result is "男"; an even digit gives "女".
        int sexFlag = Integer.parseInt(idCardNo.substring(16, 17));
        if(sexFlag%2 == 0){
            result = "女";
        }else{
            result = "男";
        }
        return result;
    }

    private Date getBirthdayByIDCardNo(Context context) {
        String idCardNo = "";
        Date result = null;
        if (param != null) {
            if (param.getType() == IParam.Normal) { // 没有括号的参数
                Object obj = param.getLeafExpression().calculate(context);
                if(obj instanceof String){
                    idCardNo = (String) obj;
                }else{
                    if(obj != null){
                        MessageManager mm = EngineMessage.get();
                        throw new RQException(functionName + mm.getMessage("function.paramTypeError"));
                    }
                }
            }

        }
        if(idCardNo.length() != 18){
            MessageManager mm = EngineMessage.get();
            throw new RQException(functionName + mm.getMessage("function.paramTypeError"));
        }
        // Characters at indexes 6 to 13 are parsed as yyyyMMdd, so "110105199001151234" gives
        // "19900115", LocalDate 1990-01-15, then a java.sql.Date; an impossible date such as
        // "19901315" throws DateTimeParseException.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        LocalDate localDate = LocalDate.parse(idCardNo.substring(6,14), dateTimeFormatter);
        result = Date.valueOf(localDate);
        return result;
    }

    /**
     * The single unbracketed parameter, if any, is passed to RandomInfo as the sex; any other
     * parameter shape or a null value passes null.
     */
    private String randomFullName(Context context) {
        String sex = null;
        String result =  "";
        if (param != null) {
            if (param.getType() == IParam.Normal) { // 没有括号的参数
                Object obj = param.getLeafExpression().calculate(context);
                if(obj instanceof String){
                    sex = (String) obj;
                }else{
                    if(obj != null){
                        MessageManager mm = EngineMessage.get();
                        throw new RQException(functionName + mm.getMessage("function.paramTypeError"));
                    }
                }
            }

        }
        RandomInfo randomInfo = new RandomInfo();
        result = randomInfo.randFullName(sex);
        return result;
    }

    /**
     * Takes one region code, or up to four comma-separated values in this order: region code,
     * minimum birth date, maximum birth date and sex. Dates must be yyyyMMdd strings. Anything not
     * supplied stays "" or null and is passed to RandomInfo as it is.
     */
    private String randomIDCardNo(Context context) {
        String regionCode = "";
        LocalDate minDate = null;
        LocalDate maxDate = null;
        String sex = null;
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String result =  "";
        if (param != null) {
            if (param.getType() == IParam.Normal) { // 没有括号的参数
                Object obj = param.getLeafExpression().calculate(context);
                if(obj instanceof String){
                    regionCode = (String) obj;
                }else{
                    if(obj != null){
                        MessageManager mm = EngineMessage.get();
                        throw new RQException(functionName + mm.getMessage("function.paramTypeError"));
                    }
                }
            } else if (param.getType() == IParam.Comma) { // 逗号分隔的参数
                int size = param.getSubSize();
                // Five or more comma arguments are rejected before any of them is evaluated.
                if (size > 4) {
                    MessageManager mm = EngineMessage.get();
                    throw new RQException(functionName + mm.getMessage("function.invalidParam"));
                }
                if (size > 0) {
                    IParam regionCodeParam = param.getSub(0);
                    // A null sub-parameter, such as an empty slot between commas, leaves that
                    // value at its default.
                    if (regionCodeParam != null) {
                        Object obj = regionCodeParam.getLeafExpression().calculate(context);
                        if(obj instanceof String){
                            regionCode = (String) obj;
                        }else{
                            if(obj != null){
                                MessageManager mm = EngineMessage.get();
                                throw new RQException(functionName + mm.getMessage("function.paramTypeError"));
                            }
                        }
                    }
                }
                if (size > 1) {
                    IParam minDateParam = param.getSub(1);
                    if (minDateParam != null) {
                        Object obj = minDateParam.getLeafExpression().calculate(context);
                        if(obj instanceof String){
                            // A date written in any other pattern, such as "2000-01-01", throws
                            // DateTimeParseException out of calculate.
                            minDate = LocalDate.parse((String) obj,dateTimeFormatter);
                        }else{
                            if(obj != null){
                                MessageManager mm = EngineMessage.get();
                                throw new RQException(functionName + mm.getMessage("function.paramTypeError"));
                            }
                        }
                    }
                }
                if (size > 2) {
                    IParam maxDateParam = param.getSub(2);
                    if (maxDateParam != null) {
                        Object obj = maxDateParam.getLeafExpression().calculate(context);
                        if(obj instanceof String){
                            maxDate = LocalDate.parse((String) obj,dateTimeFormatter);
                        }else{
                            if(obj != null){
                                MessageManager mm = EngineMessage.get();
                                throw new RQException(functionName + mm.getMessage("function.paramTypeError"));
                            }
                        }
                    }
                }
                if (size > 3) {
                    IParam sexParam = param.getSub(3);
                    if (sexParam != null) {
                        Object obj = sexParam.getLeafExpression().calculate(context);
                        if(obj instanceof String){
                            sex = (String) obj;
                        }else{
                            if(obj != null){
                                MessageManager mm = EngineMessage.get();
                                throw new RQException(functionName + mm.getMessage("function.paramTypeError"));
                            }
                        }
                    }
                }
            }

        }
        RandomInfo randomInfo = new RandomInfo();
        result = randomInfo.randIDCardNo(regionCode, minDate, maxDate, sex);
        return result;
    }

    /**
     * Requires a comma list of two or three arguments: text, key and an optional algorithm name
     * that defaults to "AES". A single argument or no parameter throws the invalid-parameter
     * error.
     */
    private String encrypt(Context context) {
        String text = "";
        String key = "";
        String algorithm =  "AES";
        String result = "";
        if (param != null) {
            if (param.getType() == IParam.Comma) { // 逗号分隔的参数
                int size = param.getSubSize();
                if (size < 2 || size > 3) {
                    MessageManager mm = EngineMessage.get();
                    throw new RQException(functionName + mm.getMessage("function.invalidParam"));
                }
                IParam textParam =  param.getSub(0);
                IParam keyParam =  param.getSub(1);
                IParam algorithmParam =  param.getSub(2);
                if(textParam != null){
                    Object obj = textParam.getLeafExpression().calculate(context);
                    if(obj instanceof String){
                        text = (String) obj;
                    }else{
                        if(obj != null){
                            MessageManager mm = EngineMessage.get();
                            throw new RQException(functionName + mm.getMessage("function.paramTypeError"));
                        }
                    }
                }

                if(keyParam != null){
                    Object obj = keyParam.getLeafExpression().calculate(context);
                    if(obj instanceof String){
                        key = (String) obj;
                    }else{
                        if(obj != null){
                            MessageManager mm = EngineMessage.get();
                            throw new RQException(functionName + mm.getMessage("function.paramTypeError"));
                        }
                    }
                }

                if(algorithmParam != null){
                    Object obj = algorithmParam.getLeafExpression().calculate(context);
                    if(obj instanceof String){
                        algorithm = (String) obj;
                    }else{
                        if(obj != null){
                            MessageManager mm = EngineMessage.get();
                            throw new RQException(functionName + mm.getMessage("function.paramTypeError"));
                        }
                    }
                }
                // fromStringQuietly returns null instead of throwing when the name is not an exact
                // constant of SymmetricAlgorithm. So "DES" selects DES, while "des" or "foo" falls
                // back to AES.
                SymmetricAlgorithm symmetricAlgorithm = EnumUtil.fromStringQuietly(SymmetricAlgorithm.class, algorithm);
                if(symmetricAlgorithm == null){
                    symmetricAlgorithm = SymmetricAlgorithm.AES;
                }
                // key.getBytes() uses the JVM default charset, so a key with non-ASCII characters
                // can give different key bytes under different defaults.
                SymmetricCrypto symmetricCrypto = new SymmetricCrypto(symmetricAlgorithm,key.getBytes());
                // Only a blank option or exactly "e" encrypts and returns hex. Any other option
                // decrypts text back to a string, so "E" or "d" both decrypt because equals is
                // case-sensitive.
                if(StrUtil.isBlank(this.option) || "e".equals(this.option)){
                    result = symmetricCrypto.encryptHex(text);
                }else{
                    result = symmetricCrypto.decryptStr(text);
                }

            }else{
                MessageManager mm = EngineMessage.get();
                throw new RQException(functionName + mm.getMessage("function.invalidParam"));
            }

        }else{
            MessageManager mm = EngineMessage.get();
            throw new RQException(functionName + mm.getMessage("function.invalidParam"));
        }
        return result;
    }
}
