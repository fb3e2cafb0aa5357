/*
 * Holds one condition of a filter row: a field, a comparison operator, a value and its type,
 * optional left and right brackets, the connector to the next condition, and a variable flag. It
 * is a plain mutable bean with getters and setters.
 */
package kd.epm.epdm.business.vo;

public class FilterEntityKey {
	
	private String field;//列字段
	private String compare;//关系运算符
	private String leftBracket;//左括号
	private String value;//值
	private String valueType;//值的类型
	private String rightBracket;//右括号
	/**
	 * Starts as an empty string, so a key made by the no-argument constructor has a non-null
	 * connector; both full constructors overwrite it with whatever is passed, null included.
	 */
	private String link = "";//列之间的连接符
    /**
     * Stays null unless it is set by the eight-argument constructor or by setIsVar.
     */
    private String isVar;//是否变量
	
	public FilterEntityKey() {}
	
	public FilterEntityKey(String field, String compare, String leftBracket, String value, 
			String valueType, String rightBracket, String link,String isVar) {
		this.field = field;
		this.compare = compare;
		this.leftBracket = leftBracket;
		this.value = value;
		this.valueType = valueType;
		this.rightBracket = rightBracket;
		this.link = link;
        this.isVar = isVar;
	}
	

    /**
     * Same as the eight-argument constructor except that isVar is left null.
     */
    public FilterEntityKey(String field, String compare, String leftBracket, String value,
                           String valueType, String rightBracket, String link) {
        this.field = field;
        this.compare = compare;
        this.leftBracket = leftBracket;
        this.value = value;
        this.valueType = valueType;
        this.rightBracket = rightBracket;
        this.link = link;
    }

	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public String getCompare() {
		return compare;
	}
	public void setCompare(String compare) {
		this.compare = compare;
	}
	public String getLeftBracket() {
		return leftBracket;
	}
	public void setLeftBracket(String leftBracket) {
		this.leftBracket = leftBracket;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getValueType() {
		return valueType;
	}
	public void setValueType(String valueType) {
		this.valueType = valueType;
	}
	public String getRightBracket() {
		return rightBracket;
	}
	public void setRightBracket(String rightBracket) {
		this.rightBracket = rightBracket;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
    public String getIsVar() {
        return isVar;
    }

    public void setIsVar(String isVar) {
        this.isVar = isVar;
    }

    
}
