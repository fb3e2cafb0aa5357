/*
 * One record: a numeric pkId with a string variant, a row index, and values stored in column
 * order. Each named read looks up the position in the shared RdResultSetMetaData, fetches the raw
 * value and converts it with TypeConversionUtils. getValueByType picks the conversion from the
 * field type the query info reports. Static builders create rows either from an id alone or from a
 * column-to-value map.
 */
package kd.epm.epbs.business.relation.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.epbs.business.relation.IRdQueryService;
import kd.epm.epbs.common.enums.BizModelErTypeEnum;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.TypeConversionUtils;

import org.apache.commons.collections4.CollectionUtils;

public class RdRow {

    protected long pkId;

    protected String spkId;

    protected List<Object> values;

    protected RdResultSetMetaData metaData;

    protected int index;

    public RdRow(RdResultSetMetaData metaData){
        this.metaData = metaData;
        // Sets capacity only; the list starts empty and addValue appends values in column order.
        int count = null != metaData ? metaData.getColumCount() : 0;
        this.values = new ArrayList<>(count);
    }

    public boolean addValue(Object val) {
        return this.values.add(val);
    }



    public String getString(final String colName) {
        Object obj = this.getValue(this.metaData.getColIndex(colName));
        return TypeConversionUtils.objToString(obj);
    }


    public Date getDate(final String colName) {
        Object obj = this.getValue(this.metaData.getColIndex(colName));
        return TypeConversionUtils.objToDate(obj);
    }


    public BigDecimal getBigDecimal(final String colName) {
        Object obj = this.getValue(this.metaData.getColIndex(colName));
        return TypeConversionUtils.objToBigDecimal(obj);
    }

    /**
     *  返回原通用值
     * @param colName 字段名称
     * @return Object
     */
    public Object getOriginalValue(final String colName) {
        return this.getValue(this.metaData.getColIndex(colName));
    }

    /**
     * 根据字段类型返回值
     * @param colName colName
     * @return Object
     */
    public Object getValueByType(final String colName) {
        // Returns the raw value when the query info or field type is missing. Types other than
        // NUMBER, STRING and DATETIME return null.
        Object val = null;
        RdQueryComInfo queryComInfo = this.metaData.getQueryComInfo();
        BizModelErTypeEnum type = null != queryComInfo ? queryComInfo.getFieldType(colName) : null;
        if( null == type ){
            return this.getOriginalValue(colName);
        }
        switch (type){
            case NUMBER:
                val =  this.getBigDecimal(colName);
                break;
            case STRING:
                val =  this.getString(colName);
                break;
            case DATETIME:
                val =  this.getDate(colName);
                // With transDate set, a date becomes its OA date form; a null date stays null.
                if(queryComInfo.isTransDate() && null != val){
                    val = DateTimeUtils.convertToOADate((Date)val);
                }
                break;
            default:
                break;
        }
        return val;
    }


    public Object getValue(int index) {
        // A negative index, as getColIndex returns for unknown columns, gives null instead of an
        // exception.
        if (index < 0) {
            return null;
        }
        return this.values.get(index);
    }

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public String getSpkId() {
        return spkId;
    }

    public void setSpkId(String spkId) {
        this.spkId = spkId;
    }

    public List<Object> getValues() {
        return values;
    }

    public RdResultSetMetaData getMetaData() {
        return metaData;
    }


    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public static RdResultSetMetaData buildMetaData(final List<String> columns){
        RdResultSetMetaData metaData = new RdResultSetMetaData();
        setMetaData(metaData, columns);
        return metaData;
    }



    public static void setMetaData(RdResultSetMetaData metaData, final List<String> columns){
        if(null != metaData && null != columns){
            columns.forEach(colName -> metaData.addColumnMeta(colName ));
        }
    }

    public static RdRow buildRow(final Long id, final int index){
        // Has no metadata and no values, so isDelete is true for this row.
        RdRow row = new RdRow(null);
        row.setPkId(id);
        row.setIndex(index);
        return row;
    }

    public static RdRow buildRow(final Long id){
        return buildRow(id, 0);
    }

    public static RdRow buildRow(final Map<String, Object> map, final int index){
        // Removes the id entry from the caller's map, so it does not become a column and the
        // caller sees the map changed. The cast requires that entry to be a Long or absent.
        Long id = IDUtils.toLong((Long)map.remove(IRdQueryService.ID_FIELD));
        // Columns follow the key set's iteration order, and values are added in that same order,
        // so each value sits at its column's position.
        RdRow row = new RdRow(buildMetaData(map.keySet().stream().collect(Collectors.toList())));
        for (RdColumn edColumn : row.getMetaData().getColMetaDatas()) {
            row.addValue(map.get(edColumn.getMdName()));
        }
        row.setPkId(id);
        row.setIndex(index);
        return row;
    }

    public static RdRow buildRow(final Map<String, Object> map){
        return buildRow(map, 0);
    }

    /**
     * 不从数据库获取值， 则为 delete
     * @return deleted
     */
    public boolean isDelete(){
        return CollectionUtils.isEmpty(this.values);
    }

}
