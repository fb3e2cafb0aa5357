/*
 * Builds and runs a preview query against a configured database link for a data model, and turns
 * filter and sort entry rows into SQL where and order-by text. select validates the link, the
 * model and its type, and obtains a data source. It then either wraps a view's SQL or builds a
 * select for a table, passing the where and order strings unchanged into the SQL. The where and
 * order builders check field names, brackets and sort modes against whole-token patterns. They
 * screen filter values with a keyword and punctuation pattern and double single quotes before
 * quoting values. Values of numeric types are checked by likeNumber and written unquoted.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.vo.FilterEntityKey;
import kd.epm.epdm.common.database.AbsDataSource;
import kd.epm.epdm.common.database.DbQueryUtils;
import kd.epm.epdm.common.database.ModelUtils;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.enums.DBTypeEnum;
import kd.epm.epdm.common.enums.ResourceTypeEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.common.util.MetadataUtil;

public class EtlDataViewHelper {
	private static final Log log = LogFactory.getLog(EtlDataViewHelper.class);

	/**
	 * Whole-token patterns used by checkSqlToken: field names may hold letters, digits,
	 * underscore, dollar, hash and dot; sort mode is ASC or DESC in any case; bracket tokens hold
	 * only whitespace and the matching parenthesis, and may be empty.
	 */
	private static final Pattern FIELD_PATTERN = Pattern.compile("[\\p{L}\\p{N}_$#.]+");
	private static final Pattern SORT_MODE_PATTERN = Pattern.compile("ASC|DESC", Pattern.CASE_INSENSITIVE);
	private static final Pattern LEFT_BRACKET_PATTERN = Pattern.compile("[\\s(]*");
	private static final Pattern RIGHT_BRACKET_PATTERN = Pattern.compile("[\\s)]*");

	/**
	 * etl目标表预览
	 * @param dblink 连接配置ID
	 * @param model 目标模型id
	 * @param fieldMap field + type
	 * @param where 条件
	 * @param order 排序
	 * @return
	 */
	public static List<Map<String, Object>> select(long dblink, long model, Map<String, Integer> fieldMap,
												   String where, String order) {

		// Checks run in a fixed order: link present, link state "S", model present, model type,
		// database type, data source, table name. The first failure throws a KDBizException with a
		// localized message.
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle(dblink, "isc_database_link");
		if (null == cfg) {
			throw new KDBizException(ResManager.loadKDString("数据链接无效。", "EtlDataViewHelper_1",
					"epm-epbs-business", new Object[0]));
		}
		if(!"S".equalsIgnoreCase(cfg.getString("state"))) {
			throw new KDBizException(String.format(ResManager.loadKDString("数据链接[%1$s]状态不可用。",
					"MainModelServiceHelper_1", "epm-epbs-business", new Object[0]),cfg.getString("number")));
		}

		DynamicObject modelObject = BusinessDataServiceHelper.loadSingle(model, "epdm_dm");
		if (null == modelObject) {
			throw new KDBizException(
					ResManager.loadKDString("数据模型不存在。", "EtlDataViewHelper_2", "epm-epbs-business", new Object[0]));
		}

        String type = null;
		DynamicObject typeObject = modelObject.getDynamicObject("type");
		// A model without a type object passes this check with a null type and is then handled as
		// a table, since the view branch needs the type to equal DataView.
		if (null != typeObject) {
			type = typeObject.getString("number");
			if (!ResourceTypeEnum.DataTable.getNumber().equalsIgnoreCase(type)
					&& !ResourceTypeEnum.DataView.getNumber().equalsIgnoreCase(type)) {
				throw new KDBizException(
						String.format(
								ResManager.loadKDString("数据模型“%1$s”（%2$s）不支持数据预览。", "EtlDataViewHelper_3",
										"epm-epbs-business", new Object[0]),
								modelObject.get("number"), type));
			}
		}

		if (!DBTypeEnum.exists(cfg.getString("database_type"))) {
			throw new KDBizException(
					String.format(
							ResManager.loadKDString("数据源“%1$s”（%2$s）不支持数据预览。", "EtlDataViewHelper_4",
									"epm-epbs-business", new Object[0]),
							cfg.get("database_type"), cfg.get("number")));
		}

		String dbRoute = null;
		// The local route starts null, so the route always comes from the data model's metadata
		// here.
		if (StringUtils.isEmpty(dbRoute)) {//如果路由为空，默认取数据模型的路由
			dbRoute = MetadataUtil.getDBRoute(modelObject).getRouteKey();
		}

		AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);
		if (null == ds) {
			throw new KDBizException(
					String.format(
							ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "EtlDataViewHelper_5",
									"epm-epbs-business", new Object[0]),
							cfg.get("name"), cfg.get("number")));
		}

		String table = modelObject.getString("number");
		if (StringUtils.isEmpty(table)) {
			throw new KDBizException(
					ResManager.loadKDString("数据模型无效。", "EtlDataViewHelper_6", "epm-epbs-business", new Object[0]));
		}

		boolean isDataView = false;
		try {
			if (ResourceTypeEnum.DataView.getNumber().equalsIgnoreCase(type)) {//视图
				isDataView = true;
				String sql = ModelUtils.getDataModelSql(modelObject);
				// A view SQL may name a route after an "@" placed past its first two characters.
				// For example, "select * from rep_org@101" gives route "101": the data source is
				// pointed at it, and "@101" is stripped, leaving "select * from rep_org".
				int pos = sql.indexOf("@");
				if(pos > 1) {
					String dbRout = getString(sql, pos);
					if(!StringUtils.isEmpty(dbRout)) {
						ds.setDbRoute(new DBRoute(dbRout));//例如：SELECT top 10 * FROM (select *  from rep_org@101) TV_rep_org
					}
					sql = sql.replace("@"+dbRout, "");
				}
				// The view SQL is wrapped as a derived table aliased TV, and where and order are
				// appended as given, so they must already carry their leading " where " and "
				// order by " as built below.
				sql = "SELECT * FROM (" + sql + ") TV " + where + " " + order;
				return DbQueryUtils.select(ds, sql, true);
			} else {
                // Table branch: the physical name is resolved from the model against the data
                // source and checked for existence, and the select is built from the model's
                // fields restricted by fieldMap.
                table = ModelUtils.getTableFormModel(modelObject, ds);//兼容SQL server
				if (!ds.tableExists(table, null)) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("”%s”表/视图在当前连接配置中不存在", "DataModelServiceImpl_12",
									"epm-epbs-mservice", new Object[0]),
							table));
				}

				String sql = DbQueryUtils.buildSelectSQl(ds, table,
						ModelUtils.getSelectFields(modelObject, null, fieldMap, null, true), where, null, order, 100,
						1);
				return DbQueryUtils.select(ds, sql, true);
			}
		} catch (Exception e) {
			String message;
			if (isDataView) {
				message = String.format(ResManager.loadKDString("视图[%s]在当前数据中心不被兼容，无法预览。", "EtlDataViewHelper_12",
						"epm-epbs-business", new Object[0]),modelObject.getString("number"));
			} else {
				message = e.getMessage();
			}
			throw new KDBizException(String.format(
					ResManager.loadKDString("数据预览失败：%s", "EtlDataViewHelper_7", "epm-epbs-business", new Object[0]),
					message));
		}
	}

	/**
	 * Collects characters after the "@" at pos up to the first space or newline, or the end of the
	 * string; tabs and other characters are kept, so "t@r1)x" yields "r1)x".
	 */
	private static String getString(String sql, int pos) {
		String sqlEnd = sql.substring(pos + 1);
		int len = sqlEnd.length();
		StringBuilder builder = new StringBuilder();
		for(int i=0; i<len; i++) {
			char c = sqlEnd.charAt(i);
			CharSequence charSequence = String.valueOf(c);
			if(" ".contentEquals(charSequence) || "\n".contentEquals(charSequence)) {//空字符和换行符都直接退出
				break;
			}
			builder.append(charSequence);
		}

		return builder.toString();
	}


	/**
	 * Entries with an empty sort_field are skipped, and an empty sort_mode defaults to ASC; both
	 * are checked before use. Rows (amount, empty) and (org, desc) give " order by amount ASC,org
	 * desc", and no usable rows give "".
	 */
	public static String getOrderFromFilterEntity(DynamicObjectCollection orderEntity) {
		if(null == orderEntity || orderEntity.isEmpty()) {
			return "";
		}
		StringBuilder orderBy = new StringBuilder() ;
		for(DynamicObject dy : orderEntity) {
			//sort_sn | sort_field | sort_mode
			String sortField = dy.getString("sort_field");
			if(StringUtils.isEmpty(sortField)) {
				continue;
			}
			String sortMode = dy.getString("sort_mode");
			if(StringUtils.isEmpty(sortMode)) {
				sortMode = "ASC";
			}
			checkSqlToken(sortField, FIELD_PATTERN);
			checkSqlToken(sortMode, SORT_MODE_PATTERN);

			// Once the prefix has been written the buffer is longer than one character, so later
			// entries are joined with commas.
			if(orderBy.length()>1) {
				orderBy.append(",").append(sortField).append(" ").append(sortMode);
			}
			else {
				orderBy.append(" order by ").append(sortField).append(" ").append(sortMode);
			}
		}
		return orderBy.toString();
	}

	public static String getWhereFromFilterEntity(DynamicObjectCollection filterEntity
			, FilterEntityKey entityKey) {
		// With no key set given, the default column names of the filter entry are used to read
		// each row.
		if(null == entityKey) { //字段 | 比较 | 左括号 | 选择值/输入值 | 选择数据类型 | 右括号 | 链接 | 变量
			entityKey = new FilterEntityKey("filter_column",
					"filter_compare",
					"filter_left_bracket",
					"filter_value_fixed",
					"filter_type",
					"filter_right_bracket",
					"filter_link",
					"isvar");
		}

		if(null == filterEntity || filterEntity.isEmpty()) {
			return "";
		}
		StringBuilder where = new StringBuilder();
		String link = "";
		int size = filterEntity.size()-1;
		for(int idx = 0; idx <= size; idx++) {
			DynamicObject dy = (DynamicObject) filterEntity.get(idx);
			String field = dy.getString(entityKey.getField());
			String value = dy.getString(entityKey.getValue());
			// "_blank()" stands for a single space, so the condition compares with " " rather than
			// being skipped as empty.
			if("_blank()".equalsIgnoreCase(value)) value = " ";
			// The raw value is screened before its quotes are doubled; a null value passes this
			// screen.
			if(!isSafeFromSqlInjection(value)) {
				throw new KDBizException(String.format(ResManager.loadKDString("非法字符串：%s。", "EtlDataViewHelper_11", "epm-epbs-business", new Object[0]),
						value));
			}
			//转义单引号，避免拼接的字符串常量被截断
			if(value != null) value = value.replace("'", "''");

			String valueType = dy.getString(entityKey.getValueType());
			String compare = dy.getString(entityKey.getCompare());
			CompareTypeEnum cType = CompareTypeEnum.get(compare);

			// Rows are skipped, writing nothing and leaving the pending link untouched, when the
			// field is empty, the row is flagged as a variable, or the value is wrapped in <% %>
			// as a global parameter.
			if(StringUtils.isEmpty(field) || (D.x(IDataModelUtils.getObjectValue(dy, entityKey.getIsVar()))/*变量参数不处理*/)
					|| value.startsWith("<%") || value.endsWith("%>")) {/*全局参数不处理*/
				continue;
			}
			checkSqlToken(field, FIELD_PATTERN);

			// Only IS_NULL and IS_NOT_NULL accept an empty value; other comparisons skip a row
			// whose value is empty.
			switch (cType){
				case IS_NULL:
				case IS_NOT_NULL:
					//如果是null和not null，不能判断value为空
					break;
				default:
					if (value.isEmpty()) continue;
			}

			//校验常用类型
			if(StringUtils.isEmpty(valueType) || StringUtils.isEmpty(compare)) {
				continue;
			}
			// likeNumber also validates numeric values here and throws on a non-numeric one, even
			// though the row is then skipped.
			if(isPatternCompare(cType) && likeNumber(valueType, value)) {
				continue;
			}
			// The " where " prefix is written once, before the first condition that passes all
			// skips, so a filter whose rows are all skipped returns "".
			if(where.length()<1) {
				where.append(" where ");
			}
            // The link stored from the previous written row goes before this condition and is then
            // cleared; only "and" or "or" in any case is written. Rows (org EQ text A, link OR)
            // and (amount GT long 5) give " where org='A' or amount>5".
            if(link.equalsIgnoreCase("and")||link.equalsIgnoreCase("or")) {
                where.append(" ").append(link).append(" ");
                link = "";
            }
			//括号
			String leftBracket = dy.getString(entityKey.getLeftBracket());
			if(StringUtils.isEmpty(leftBracket)) {leftBracket = "";}
			checkSqlToken(leftBracket, LEFT_BRACKET_PATTERN);
			where.append(leftBracket);

            switch (cType) {
                case EQ:
                    if(likeNumber(valueType, value)) {
						where.append(field).append("=").append(value);
                    }
                    else {
                        where.append(field).append("='").append(value).append("'");
                    }
                    break;
                // For a text IN the value is split on commas and each piece is quoted: "a,b"
                // becomes field in ('a','b'); a numeric IN writes the validated list as is, e.g.
                // in (1,2).
                case IN:
                    if(likeNumber(valueType, value)) {
						where.append(field).append(" in (").append(value).append(")");
                    }
                    else {
						String[] array = value.split(",");
						for (int i = 0; i < array.length; i++) {
							if(0==i) {
								where.append(field).append(" in ('").append(array[i]).append("'");
							}
							else {
								where.append(",'").append(array[i]).append("'");
							}
						}
						where.append(")");
                    }
                    break;
                case NOT_IN:
                    if(likeNumber(valueType, value)) {
						where.append(field).append(" not in (").append(value).append(")");
                    }
                    else {
						String[] array = value.split(",");
						for (int i = 0; i < array.length; i++) {
							if(0==i) {
								where.append(field).append(" not in ('").append(array[i]).append("'");
							}
							else {
								where.append(",'").append(array[i]).append("'");
							}
						}
						where.append(")");
                    }
                    break;
                case NEQ:
                    if(likeNumber(valueType, value)) {
						where.append(field).append("<>").append(value);
                    }
                    else {
						where.append(field).append("<>'").append(value).append("'");
                    }
                    break;
                case GT://>
                    if(likeNumber(valueType, value)) {
						where.append(field).append(">").append(value);
                    }
                    else {
						where.append(field).append(">'").append(value).append("'");
                    }
                    break;
                case GTE:// >=
                    if(likeNumber(valueType, value)) {
						where.append(field).append(">=").append(value);
                    }
                    else {
						where.append(field).append(">='").append(value).append("'");
                    }
                    break;
                case LE:// <
                    if(likeNumber(valueType, value)) {
						where.append(field).append("<").append(value);
                    }
                    else {
						where.append(field).append("<'").append(value).append("'");
                    }
                    break;
                case LTE:// <=
                    if(likeNumber(valueType, value)) {
						where.append(field).append("<=").append(value);
                    }
                    else {
						where.append(field).append("<='").append(value).append("'");
                    }
                    break;
                case CONTAINS://like
                    // Pattern comparisons on numeric types add nothing; such rows are skipped
                    // before their brackets and link are written.
                    if(likeNumber(valueType, value)) {
                        //do nothing
                    }
                    else {
						where.append(field).append(" like '%").append(value).append("%'");
                    }
                    break;
                case NOT_CONTAINS://not like
                    if(likeNumber(valueType, value)) {
                        //do nothing
                    }
                    else {
						where.append(field).append(" not like '%").append(value).append("%'");
                    }
                    break;
                case STARTS_WITH:
                    if(likeNumber(valueType, value)) {
                        //do nothing
                    }
                    else {
						where.append(field).append(" like '").append(value).append("%'");
                    }
                    break;
                case NOT_STARTS_WITH: // not like
                    if(likeNumber(valueType, value)) {
                        //do nothing
                    }
                    else {
						where.append(field).append(" not like '").append(value).append("%'");
                    }
                    break;
                case ENDS_WITH:
                    if(likeNumber(valueType, value)) {
                        //do nothing
                    }
                    else {
						where.append(field).append(" like '%").append(value).append("'");
                    }
                    break;
                case NOT_ENDS_WITH://不是以什么结尾
                    if(likeNumber(valueType, value)) {
                        //do nothing
                    }
                    else {
						where.append(field).append(" not like '%").append(value).append("'");
                    }
                    break;
                // Null tests ignore the value and add trailing spaces so the right bracket and the
                // next link stay separated.
                case IS_NULL:
					where.append(field).append(" is null ");
					break;
                case IS_NOT_NULL:
					where.append(field).append(" is not null ");
					break;
                default:
                    break;
            }

			//括号
			String rightBracket = dy.getString(entityKey.getRightBracket());
			if(StringUtils.isEmpty(rightBracket)) {rightBracket = "";}
			checkSqlToken(rightBracket, RIGHT_BRACKET_PATTERN);
			where.append(rightBracket);

			// The link is read only after the row is written, so it joins this row to the next
			// written one; an empty link defaults to AND, and the last row's link is never
			// emitted.
			link = dy.getString(entityKey.getLink());
			if(StringUtils.isEmpty(link)) {link = "AND";}
		}
		return where.toString();
	}

	/**
	 * strCause="SELECT * FROM users WHERE name = 'admin'; -- AND password = 'xxxxxx';;"
	 * EtlDataViewHelper.isSafeFromSqlInjection(strCause) //return false
	 * @param input
	 * @return
	 */
	public static boolean isSafeFromSqlInjection(String input) {
		if(input == null){
			return true;
		}

		String sqlInjectionPattern = "(--)|(/\\*.*\\*/)|(\\b(SELECT|UPDATE|DELETE|INSERT|DROP|GRANT|ALTER|UNION|CREATE|EXEC|EXECUTE)\\b)|(\\b(OR|AND)\\b.*?\\b(\\W*?(=|<|>|LIKE|IN|IS)\\W*?)+)|(;)";

		Pattern pattern = Pattern.compile(sqlInjectionPattern, Pattern.CASE_INSENSITIVE);
		return !pattern.matcher(input).find();
	}
	private static boolean isPatternCompare(CompareTypeEnum cType) {
		return cType == CompareTypeEnum.CONTAINS || cType == CompareTypeEnum.NOT_CONTAINS
				|| cType == CompareTypeEnum.STARTS_WITH || cType == CompareTypeEnum.NOT_STARTS_WITH
				|| cType == CompareTypeEnum.ENDS_WITH || cType == CompareTypeEnum.NOT_ENDS_WITH;
	}

	/**
	 * The token must match the pattern in full; null always fails, and the message shows the
	 * offending token.
	 */
	private static void checkSqlToken(String token, Pattern pattern) {
		if(token == null || !pattern.matcher(token).matches()) {
			throw new KDBizException(String.format(ResManager.loadKDString("非法字符串：%s。", "EtlDataViewHelper_11", "epm-epbs-business", new Object[0]),
					token));
		}
	}

	/**
	 * Returns true when valueType names a numeric type in any case, so valueType must be non-null.
	 * For numeric types every comma-separated piece must be non-empty and numeric by
	 * StringUtils.isNumeric: "1,2" passes, and "1,,2" fails with NULL shown as the bad piece.
	 */
	private static boolean likeNumber(String valueType, String value){
		boolean flag = valueType.equalsIgnoreCase("long")
				|| valueType.equalsIgnoreCase("int")
				|| valueType.equalsIgnoreCase("integer")
				|| valueType.equalsIgnoreCase("double")
				|| valueType.equalsIgnoreCase("float")
				|| valueType.equalsIgnoreCase("number")
				|| valueType.equalsIgnoreCase("bigint")
				|| valueType.equalsIgnoreCase("bigdecimal")
				|| valueType.equalsIgnoreCase("decimal");
		// A null value throws even for non-numeric types.
		if(null == value) {
			throw new KDBizException(ResManager.loadKDString("比较值不能为空。", "EtlDataViewHelper_8", "epm-epbs-business", new Object[0]));
		}
		if(flag) {
			if(StringUtils.isEmpty(value)) {
				throw new KDBizException(ResManager.loadKDString("比较值不能为空。", "EtlDataViewHelper_8", "epm-epbs-business", new Object[0]));
			}

			int pos = value.indexOf(",");
			// A value with no comma past position 0 is checked whole first; a value with a leading
			// comma, such as ",1", goes on to the split loop, where its empty first piece fails.
			if(pos<1 && !StringUtils.isNumeric(value)) {
				throw new KDBizException(String.format(ResManager.loadKDString("比较值必须是数字类型的，无效值为：%s。", "EtlDataViewHelper_9", "epm-epbs-business", new Object[0]),
						value));
			}
			String[] array = value.split(",");
			for (String s : array) {
				if (!StringUtils.isEmpty(s) && StringUtils.isNumeric(s)) {
					continue;
				}
				if(StringUtils.isEmpty(s)) {
					s = "NULL";
				}
				throw new KDBizException(String.format(ResManager.loadKDString("比较值必须是数字类型的，传入值：%1$s， 无效值为：%2$s。", "EtlDataViewHelper_10", "epm-epbs-business", new Object[0]),
						value, s));
			}
		}
		return flag;
	}


}
