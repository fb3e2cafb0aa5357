/*
 * Collects the inputs of one rule run: a model number fixed at construction, the rules to execute
 * as id and number pairs, a template id and number, a calculation way and a common-parameter
 * holder. The holder maps each dimension number to one member as an id and number pair, and
 * separately to arrays of member strings. The outer class's add methods forward to the holder.
 * Lookups by dimension fall back to 0 or an empty string when nothing was stored.
 */
package kd.epm.epbs.business.rules.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.epm.epbs.common.util.Pair;

public class RuleExecParam {
	
	/**
	 * modelNum has no setter, so it is fixed here.
	 */
	public RuleExecParam(String modelNum) {
		super();
		this.modelNum = modelNum;
	}

	private RuleExecCommonParam commonParam = new RuleExecCommonParam();

	public static class RuleExecCommonParam {
		// 公共参数
		private Map<String, Pair<Long,String>> params = new HashMap<>();
		private Map<String, String[]> externalCommParams = new HashMap<>();

		/**
		 * Rejects a null id or number with a NullPointerException before storing anything. A
		 * dimension added twice keeps the last pair.
		 */
		public RuleExecCommonParam addCommonParamPair(String dimNum, Long id, String number) {
            Objects.requireNonNull(id,"id request non-null");
            Objects.requireNonNull(number,"number request non-null");
            params.put(dimNum, Pair.onePair(id,number));
			return this;
        }

		/**
		 * Checks the pair's parts; a null pair itself fails when p1 is read.
		 */
		public RuleExecCommonParam addCommonParamPair(String dimNum, Pair<Long,String> member) {
            Objects.requireNonNull(member.p1,"id request non-null");
            Objects.requireNonNull(member.p2,"number request non-null");
            params.put(dimNum, member);
            return this;
		}

        /**
         * Copies entries without the null checks of the single-pair overloads and overwrites
         * dimensions already present.
         */
        public void addAllCommonParamPair(Map<String, Pair<Long, String>> param) {
            params.putAll(param);
        }

		public Map<String, Pair<Long, String>> getParams() {
			return params;
		}

		public Map<String, String[]> getExternalCommParams() {
			return externalCommParams;
		}

		/**
		 * Stores the varargs array as given. Passing no members stores an empty array, and a
		 * repeated dim replaces the old entry.
		 */
		public void addExternalCommParams(String dim, String... members) {
			this.externalCommParams.put(dim, members);
		}

		public Pair<Long,String> getDimMemberPair(String dimNum) {
			return params.get(dimNum);
		}

		/**
		 * Lists the pair entries by number, then the array entries, and drops the final comma;
		 * entry order follows HashMap order, which is unspecified. Example: Entity stored as (5,
		 * E01) and Year as [FY1, FY2] gives Params:Entity:E01,Year:[FY1, FY2]. With nothing stored
		 * it gives Params:.
		 */
		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			params.forEach((key,value) -> {
				str.append(String.format("%s:%s,", key,value.p2));
			});
			externalCommParams.forEach((key, value) -> {
				str.append(String.format("%s:%s,", key, Arrays.toString(value)));
			});
			if (str.length() > 0) {
				str.deleteCharAt(str.length() - 1);
			}
			return String.format("Params:%s", str);
		}
	}

	// 要执行的规则列表
	private List<Pair<Long, String>> bizRuleList = new ArrayList<>();
	private String modelNum;

	public List<Pair<Long, String>> getBizRuleList() {
		return bizRuleList;
	}

	public void setBizRuleList(List<Pair<Long, String>> bizRuleList) {
		this.bizRuleList = bizRuleList;
	}

    public void addBizRuleList(Pair<Long, String> bizRule) {
        this.bizRuleList.add(bizRule);
    }

	public RuleExecCommonParam getCommonParam() {
		return commonParam;
	}

	/**
	 * Defaults to an empty string, while paperTemplateId stays null until it is set.
	 */
	private String paperTemplateNumber= "";

	private Long paperTemplateId;

    private String calcTypeWay;

	public String getPaperTemplateNumber() {
		return paperTemplateNumber;
	}

	public void setPaperTemplateNumber(String paperTemplateNumber) {
		this.paperTemplateNumber = paperTemplateNumber;
	}

	public Long getPaperTemplateId() {
		return paperTemplateId;
	}

	public void setPaperTemplateId(Long paperTemplateId) {
		this.paperTemplateId = paperTemplateId;
	}

    public String getCalcTypeWay() {
        return calcTypeWay;
    }

    public void setCalcTypeWay(String calcTypeWay) {
        this.calcTypeWay = calcTypeWay;
    }

    /**
     * Returns 0 when the dimension has no pair; for example, Entity stored as (5, E01) gives 5.
     */
    public long getIdFromCommonParam(String dimNumber) {
		Pair<Long, String> p = getCommonParam().getDimMemberPair(dimNumber);
		return p == null ? 0 : p.p1;
	}
	
	public String getNumberFromCommonParam(String dimNumber) {
		Pair<Long, String> p = getCommonParam().getDimMemberPair(dimNumber);
		return p == null ? "" : p.p2;
	}

	public String getModelNum() {
		return modelNum;
	}

    /**
     * Returns the shared holder, so further add calls can be chained on it.
     */
    public RuleExecCommonParam addCommonParamPair(String dimNum, Long id, String number) {
        return commonParam.addCommonParamPair(dimNum, id, number);
    }

    public RuleExecCommonParam addCommonParamPair(String dimNum, Pair<Long, String> member) {
        return commonParam.addCommonParamPair(dimNum, member);
    }

    public void addExternalCommParams(String dim, String... members) {
        this.commonParam.addExternalCommParams(dim, members);
    }
	
}
