/*
 * Static helpers for import schemes: checking and normalizing the start column, converting between
 * Excel column letters and 1-based numbers, loading a scheme and opening its attachment stream,
 * and building converters from cell text to database values. xls and xlsx use letter columns and
 * every other type uses numeric columns, a split followed by startColDefault, startColConvert,
 * startColCheck and parseIntCol. getFieldValueFuncMap joins the table's database columns with the
 * model types from queryFieldDataTypeMap. It attaches a converter from valueConversionFunc to each
 * matching column, keyed by the upper-case column name.
 */
package kd.epm.epdm.business.importscheme;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.constant.EPDMConstant;
import kd.epm.epdm.common.enums.DataModelFieldDataTypeEnum;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

public class EPDMImportSchemeHelper {
    /**
     * File type strings are compared case-sensitively with the stored attachment type, and any
     * other type takes the numeric-column path.
     */
    public static final String XLS = "xls";
    public static final String XLSX = "xlsx";

    /**
     * 返回默认的起始列
     *
     * @param type 文件格式
     * @return 起始列 excel传英文字母， CSV 传数字
     */
    public static String startColDefault(String type) {
        if (XLS.equals(type) || XLSX.equals(type)) {
            return "A";
        }
        return "1";
    }

    /**
     * 做个兼容，换类型时，不要 字母和数字组合 以换类型为准
     *
     * @param startCol 起始列
     * @param type     文件格式
     * @return 转换后的起始列
     */
    public static String startColConvert(String startCol, String type) {
        // Keeps startCol when it already fits the type and converts it otherwise. For Excel types
        // an integer string becomes letters (28 gives "AB"), and a string that is not an integer
        // becomes "A". For other types letters become a number ("AB" gives 28). An empty string is
        // returned unchanged.
        int length = startCol.length();
        if (XLS.equals(type) || XLSX.equals(type)) {
            for (int i = 0; i < length; i++) {
                char c = startCol.charAt(i);
                if (c < 'A' || c > 'Z') {
                    //不是字母
                    try {
                        //数字类型
                        int colIndex = Integer.parseInt(startCol);
                        // The first non-letter sends the whole string to Integer.parseInt, so
                        // mixed input such as "A1" falls to the catch block.
                        return convertToExcelColumnName(colIndex);
                    } catch (NumberFormatException e) {
                        //不是纯数字，默认取A
                        return "A";
                    }
                }
            }
        } else {
            for (int i = 0; i < length; i++) {
                char c = startCol.charAt(i);
                if (c < '0' || c > '9') {
                    //不是数字
                    try {
                        return String.valueOf(parseIntCol(startCol, XLS));
                    } catch (Exception e) {
                        return "1";
                    }
                }
            }
        }

        return startCol;
    }


    /**
     * 初始列格式检查
     *
     * @param startCol 起始列
     * @param type     文件格式
     * @return 格式正确返回true
     */
    public static boolean startColCheck(String startCol, String type) {
        // Excel types accept only upper-case A to Z, and other types accept only digits and reject
        // exactly "0". An empty string passes both loops and is accepted.
        if (XLS.equals(type) || XLSX.equals(type)) {
            for (int i = 0; i < startCol.length(); i++) {
                char c = startCol.charAt(i);
                if (c < 'A' || c > 'Z') {
                    //不是字母
                    return false;
                }
            }
        } else {
            if ("0".equals(startCol)) {
                return false;
            }
            for (int i = 0; i < startCol.length(); i++) {
                char c = startCol.charAt(i);
                if (c < '0' || c > '9') {
                    //不是数字
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 初始列格式检查，只允许大写字母和数字
     *
     * @param startCol 起始列
     * @return 格式正确返回true
     */
    public static boolean startColCheck(String startCol) {
        // Accepts upper-case letters and digits in any mix and order, such as "A1"; an empty
        // string is accepted.
        for (int i = 0; i < startCol.length(); i++) {
            char c = startCol.charAt(i);
            if (c < 'A' || c > 'Z') {
                if (c < '0' || c > '9') {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Loads the whole scheme by primary key and returns the full url of attachment element 0
     * through UrlService.
     */
    public static String queryFullUrlById(Object primaryKeyValue) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
                MetadataServiceHelper.getDataEntityType("epdm_importscheme"));
        //拿到附件
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("attachment");
        DynamicObject rfDyn = dynamicObjectCollection.get(0);
        DynamicObject baseData = rfDyn.getDynamicObject("fbasedataid");
        String url = baseData.getString("url");
        return UrlService.getAttachmentFullUrl(url);
    }

    /**
     * 根据 pk 查询导入方案对象 epdm_importscheme
     *
     * @param primaryKeyValue 主键
     * @return 导入方案对象
     */
    public static DynamicObject queryConfigById(Object primaryKeyValue) {
        // Loads only the sheet, start row, attachment, data model and entry-row fields (field
        // name, value, column name, default value, candidate-key flag).
        String fieldName = "entryentity.fieldname";
        String value = "entryentity.value";
        String colName = "entryentity.colname";
        String defaultValue = "entryentity.defaultvalue";
        String candidateKey = "entryentity.iscandidatekey";
        String selectFields = String.join(",", "sheet", "startrow", "attachment", "datamodel", "entryentity",
                fieldName, value, colName, defaultValue, candidateKey);
        QFBuilder qfBuilder = new QFBuilder("id", "=", primaryKeyValue);
        DynamicObject[] load = BusinessDataServiceHelper.load("epdm_importscheme", selectFields,
                qfBuilder.toArray());
        // A missing scheme, or a scheme with no attachment, raises KDBizException with the primary
        // key in the message. Callers can therefore read attachment element 0 of the returned
        // object.
        if (load.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("主键为%1$s导入方案不存在。", "EPDMImportSchemeHelper_1", "epm-epbs-business"), primaryKeyValue));
        }

        DynamicObject schemeObject = load[0];
        DynamicObjectCollection dynamicObjectCollection = schemeObject.getDynamicObjectCollection("attachment");
        if (dynamicObjectCollection.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("主键为%1$s导入方案附件不存在。", "EPDMImportSchemeHelper_2", "epm-epbs-business"), primaryKeyValue));
        }
        return schemeObject;
    }

    public static InputStream fileInputStream(String url, FileService service) throws MalformedURLException {
        // An http url is parsed from its query string, and parameter values are used as they
        // appear, without URL decoding. A non-empty path parameter replaces the url. Without one,
        // the file is taken from the temporary file cache by configKey and id, and a missing entry
        // throws EPDMImportException. Other urls go straight to the FileService.
        if (url.startsWith("http")) {
            URL realUrl = new URL(url);
            String[] reqParams = realUrl.getQuery().split("&");
            Map<String, String> map = new HashMap<>(4);
            for (String param : reqParams) {
                String[] p = param.split("=");
                map.put(p[0], p[1]);
            }
            String patch = map.get("path");
            if (StringUtils.isEmpty(patch)) {
                TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
                TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                if (content == null) {
                    throw new EPDMImportException(ResManager.loadKDString("文件已失效，请重新上传。",
                            "EPDMImportSchemeHelper_3", "epm-epbs-business"));
                }
                return content.getInputStream();
            }
            url = patch;
        }
        return service.getInputStream(url);
    }

    public static int parseIntCol(String startCol, String type) {
        // Excel letters go through convertToExcelColumnNumber ("C" gives 3). Other types are
        // parsed as decimal, so a non-digit string throws NumberFormatException.
        if (XLS.equals(type) || XLSX.equals(type)) {
            return convertToExcelColumnNumber(startCol);
        } else {
            return Integer.parseInt(startCol);
        }
    }


    //将字母标识 转换为数字
    private static int convertToExcelColumnNumber(String columnName) {
        // Base 26 with digits 1 to 26: each step multiplies by 26 and adds the letter's value, so
        // "AA" = 1*26 + 1 = 27 and "AZ" = 26 + 26 = 52. Characters are not checked here.
        int result = 0;
        for (int i = 0; i < columnName.length(); i++) {
            char c = columnName.charAt(i);
            result *= 26;
            result += (c - 'A' + 1);
        }
        return result;
    }

    //将列序号（从1开始）转为字母标识，如 A、B、AA
    public static String convertToExcelColumnName(int columnNumber) {
        // Inverse of convertToExcelColumnNumber. Subtracting 1 before each step makes 26 give "Z"
        // and 27 give "AA", and zero or negative input gives an empty string.
        StringBuilder columnName = new StringBuilder();
        while (columnNumber > 0) {
            int remainder = (columnNumber - 1) % 26;
            char letter = (char) (remainder + 'A');
            columnName.insert(0, letter);
            columnNumber = (columnNumber - 1) / 26;
        }
        return columnName.toString();
    }

    /**
     * 获取导入字段的值转换方法
     *
     * @param pkValue     数据模型id
     * @param modelNumber 模型编码
     * @return <code>Map</code>
     */
    public static Map<String, Function<String, Object>> getFieldValueFuncMap(long pkValue, String modelNumber) {
        // Only the text before the first "@" of modelNumber is used as the table name for
        // DB.getFieldInfo.
        final String[] split = modelNumber.split("@");
        List<FieldInfo> fieldInfoList = DB.getFieldInfo(EPDMConstant.DB_ROUTE, split[0]);
        Map<String, DataModelFieldDataTypeEnum> fieldDataTypeEnumMap = queryFieldDataTypeMap(pkValue);
        // Keeps only database columns the data model declares, compared in upper case, and maps
        // each upper-cased column name to the converter for its model type. Two columns with the
        // same upper-case name would make Collectors.toMap throw IllegalStateException.
        return fieldInfoList
                .stream()
                // 过滤无用字段
                .filter(fieldInfo -> fieldDataTypeEnumMap.containsKey(fieldInfo.getFieldName().toUpperCase()))
                .collect(Collectors.toMap(info -> info.getFieldName().toUpperCase(Locale.ROOT),
                        info -> {
                            String fieldName = info.getFieldName();
                            DataModelFieldDataTypeEnum typeEnum = fieldDataTypeEnumMap.get(fieldName.toUpperCase(Locale.ROOT));
                            return valueConversionFunc(info, typeEnum);
                        }));
    }

    /**
     * 动态配置key 转 配置类型 方法
     *
     * @param id 数据模型id
     * @return <code>Map</code>
     */
    public static Map<String, DataModelFieldDataTypeEnum> queryFieldDataTypeMap(long id) {
        DataModelServiceHelper serviceHelper = new DataModelServiceHelper();
        JSONArray modelFields = serviceHelper.getDataModelFields(id);
        // Maps each upper-cased model field name to a type enum; when a name occurs twice, the
        // first entry is kept.
        Map<String, DataModelFieldDataTypeEnum> collect = modelFields
                .stream()
                .map(JSONObject.class::cast)
                .collect(Collectors.toMap(
                        fieldMapping -> fieldMapping.getString("field").toUpperCase(Locale.ROOT),
                        fieldMapping -> {
                            // Database type names are folded into business types: BIGINT to LONG,
                            // INT to INTEGER, FLOAT to DECIMAL, BIT and VARBINARY to VARCHAR, DATE
                            // and TIME to DATETIME. Any other name must equal an enum constant, or
                            // valueOf throws IllegalArgumentException.
                            String dataType = fieldMapping.getString("data_type");
                            String dataTypeUpperCase = dataType.toUpperCase(Locale.ROOT);
                            // 获取业务数据类型
                            dataTypeUpperCase = "BIGINT".equals(dataTypeUpperCase) ? DataModelFieldDataTypeEnum.LONG.name() :
                                    "INT".equals(dataTypeUpperCase) ? DataModelFieldDataTypeEnum.INTEGER.name() :
                                            "FLOAT".equals(dataTypeUpperCase) ? DataModelFieldDataTypeEnum.DECIMAL.name() :
                                                    "BIT".equals(dataTypeUpperCase) || "VARBINARY".equals(dataTypeUpperCase) ? DataModelFieldDataTypeEnum.VARCHAR.name()
                                                            :
                                                            "DATE".equals(dataTypeUpperCase) || "TIME".equals(dataTypeUpperCase)
                                                                    ? DataModelFieldDataTypeEnum.DATETIME.name() : dataTypeUpperCase;
                            return DataModelFieldDataTypeEnum.valueOf(dataTypeUpperCase);
                        },
                        (k1, k2) -> k1));
        // Runs after the mapping is built, so it overrides whatever type was read for that field.
        if (collect.containsKey("FROWNUM") && id == DataModelPresetEnum.T_EPM_VOUCHER.getId()) {
            // 凭证行号按整数处理
            collect.put("FROWNUM", DataModelFieldDataTypeEnum.INTEGER);
        }
        return collect;
    }

    /**
     * 值转换
     */
    public static Function<String, Object> valueConversionFunc(FieldInfo fieldInfo, DataModelFieldDataTypeEnum dataType) {
        // Text-like types, BOOLEAN included, pass the input through only if it fits the column's
        // data length and return null otherwise. With length 10, "ABCDEFGHIJK" (11 characters)
        // becomes null.
        if (DataModelFieldDataTypeEnum.VARCHAR == dataType || DataModelFieldDataTypeEnum.TEXT == dataType
                || DataModelFieldDataTypeEnum.BOOLEAN == dataType) {
            return input -> {
                if (input.length() <= fieldInfo.getDataLength()) {
                    return input;
                }
                return null;
            };
        } else if (DataModelFieldDataTypeEnum.LONG == dataType) {
            // Text that is not a plain decimal integer, such as "12.0" or "", becomes null instead
            // of throwing.
            return input -> {
                try {
                    return Long.parseLong(input);
                } catch (NumberFormatException e) {
                    return null;
                }
            };
        } else if (DataModelFieldDataTypeEnum.INTEGER == dataType) {
            // Values beyond int range also return null; for example, "3000000000" overflows and is
            // caught as NumberFormatException.
            return input -> {
                try {
                    return Integer.parseInt(input);
                } catch (NumberFormatException e) {
                    return null;
                }
            };
        } else if (DataModelFieldDataTypeEnum.DATETIME == dataType) {
            return D::t;
        } else if (DataModelFieldDataTypeEnum.DECIMAL == dataType) {
            // Uses the BigDecimal string constructor, so unlike the integer cases, a malformed
            // value throws NumberFormatException.
            return BigDecimal::new;
        }
        // Any other type, including a null type, converts every input to null.
        return input -> null;
    }
}
