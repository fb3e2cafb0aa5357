/*
 * Array-backed result set with a one-based cursor: 0 is before the first row, 1..numRows point at
 * rows[pos-1], and numRows+1 is after the last. next moves the cursor, and the typed getters check
 * the position before delegating to the current RdRow. populate attaches metadata built from the
 * query's selected columns.
 */
package kd.epm.epbs.business.relation.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.function.Consumer;

import kd.epm.epbs.business.relation.exception.RdQueryException;

public class RdResultSet implements IRdResultSet{

    private int cursorPos = 0;
    private int numRows = 0;
    private RdRow[] rows;
    private RdResultSetMetaData metaData;

    @Override
    public boolean next( ) {
        // Rejects any cursor outside 0..numRows+1 before moving.
        if (!(cursorPos >= 0 && cursorPos <= numRows + 1)) {
            throw new RdQueryException("Invalid Cursor position");
        }
        return internalNext();
    }

    /**
     * With 2 rows, calls go 0→1 true, 1→2 true, then 2→3 false. Once at 3, further calls return
     * false without moving.
     */
    private boolean internalNext( ) {
        boolean flag = false;
        if (cursorPos < numRows) {
            ++cursorPos;
            flag = true;
        } else if (cursorPos == numRows) {
            ++cursorPos;
            flag = false;
        }
        return flag;
    }

    @Override
    public void beforeFirst( ) {
        cursorPos = 0;
    }

    @Override
    public int getFetchSize() {
        return null == rows ? 0 : rows.length;
    }


    protected void checkCursor() {
        if (isAfterLast() || isBeforeFirst()) {
            throw new RdQueryException("Invalid cursor position");
        }
    }

    private boolean isAfterLast() {
        return (this.cursorPos == (this.numRows + 1)) && (this.numRows > 0);
    }

    private boolean isBeforeFirst() {
        return (this.cursorPos == 0) && (this.numRows > 0);
    }


    @Override
    public String getString(final String colName) {
        checkCursor();
        return getRow().getString(colName);
    }

    @Override
    public Date getDate(final String colName) {
        checkCursor();
        return getRow().getDate(colName);
    }

    @Override
    public BigDecimal getBigDecimal(final String colName) {
        checkCursor();
        return getRow().getBigDecimal(colName);
    }

    @Override
    public Object getOriginalValue(final String colName) {
        checkCursor();
        return getRow().getOriginalValue(colName);
    }

    @Override
    public RdRow getRow(){
        // Converts the one-based cursor to an array index; unlike the typed getters, it does no
        // position check.
        return rows[cursorPos - 1];
    }

    public RdRow[] getRows() {
        return this.rows;
    }

    /**
     * A null array leaves numRows at its previous value.
     */
    public void setRows(final RdRow[] rows) {
        this.rows = rows;
        if(null != rows){
            this.numRows = rows.length;
        }
    }

    @Override
    public void close() {
        // Only drops the row array; numRows and the metadata are kept.
        rows = null;
    }

    @Override
    public RdResultSetMetaData getMetaData() {
        return metaData;
    }

    @Override
    public boolean isEmpty(){
        return null == rows || rows.length == 0 ;
    }

    @Override
    public void populate(RdQueryComInfo queryComInfo) {
        // Rows must be set first, because numRows is read from rows.length.
        this.setMetaData(queryComInfo);
        this.numRows = rows.length;
    }

    /**
     * Rewinds both before and after the walk, so the cursor ends before the first row whatever its
     * position on entry.
     */
    public void iteratorRows(final Consumer<RdRow> consumer){
        this.beforeFirst();
        while (this.next()){
            consumer.accept(this.getRow());
        }
        this.beforeFirst();
    }

    public void setMetaData(RdQueryComInfo queryComInfo) {
        this.metaData = new RdResultSetMetaData();
        // Columns are registered in the order getSelects returns them, and each one's position
        // becomes its index.
        RdRow.setMetaData(this.metaData, queryComInfo.getSelects());
        this.metaData.setQueryComInfo(queryComInfo);
    }
}
