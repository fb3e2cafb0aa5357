/*
 * Represents one comparison (field, operator code qcp, value) that can carry nested AND and OR
 * child filters, forming a tree converted recursively into a QFilter. EPDMRequest.where renders
 * each top-level filter through toExpress, passing whether names must be quoted and upper-cased,
 * and reads level to decide on parentheses.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.orm.query.QFilter;

public class EPDMFilter implements Serializable {

    private String field;
    private String qcp;
    private Object value;
    /**
     * Read by EPDMRequest.where: above 1 the rendered expression is wrapped in parentheses; the
     * field-setting constructor sets it to 0.
     */
    private int level;
    private List<EPDMFilter> and;
    private List<EPDMFilter> or;

    public EPDMFilter(String field, String qcp, Object value) {
        this.field = field;
        this.qcp = qcp;
        this.value = value;
        this.level = 0;
        // Both child lists start empty, not null, so and() and or() can add without checks; 16 is
        // only the initial capacity.
        this.and = new ArrayList<>(16);
        this.or = new ArrayList<>(16);
    }

    public EPDMFilter() {
        this.and = new ArrayList<>(16);
        this.or = new ArrayList<>(16);
    }

    /**
     * Renders the whole tree rooted at this filter as QFilter text.
     */
    public String toExpress(boolean isOra){
        return toQFilter(this,isOra).toString();
    }

    /**
     * Works on the epf argument, not on this, and recurses depth first. The node's own condition
     * is built first, then each AND child is combined with and(), then each OR child with or(), in
     * list order; null child lists set through the setters are skipped.
     */
    public QFilter toQFilter(EPDMFilter epf, boolean isOra){
        String field = epf.getField();
        if(isOra){
            field = addQuotesAndUpperCase(field);
        }
        QFilter filter = new QFilter(field,epf.getQcp(),epf.getValue());
        if(null != epf.getAnd() && !epf.getAnd().isEmpty()){
            for (EPDMFilter f : epf.getAnd()) {
                filter.and(toQFilter(f,isOra));
            }
        }
        if(null != epf.getOr() && !epf.getOr().isEmpty()){
            for (EPDMFilter f : epf.getOr()) {
                filter.or(toQFilter(f,isOra));
            }
        }
        return filter;
    }

    private String addQuotesAndUpperCase(String s) {
        return "\"" + s.toUpperCase(Locale.ROOT) + "\"";
    }


    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getQcp() {
        return qcp;
    }

    public void setQcp(String qcp) {
        this.qcp = qcp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }


    /**
     * Returns this so calls can be chained, e.g. new EPDMFilter(a, qcp, v).and(b).or(c).
     */
    public EPDMFilter and(EPDMFilter filter){
        this.and.add(filter);
        return this;
    }

    public EPDMFilter or(EPDMFilter filter){
        this.or.add(filter);
        return this;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public List<EPDMFilter> getAnd() {
        return and;
    }

    public void setAnd(List<EPDMFilter> and) {
        this.and = and;
    }

    public List<EPDMFilter> getOr() {
        return or;
    }

    public void setOr(List<EPDMFilter> or) {
        this.or = or;
    }
}
