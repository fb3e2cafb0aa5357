/*
 * Validates dimension members before they are saved, one row at a time with valid and as a whole
 * set with batchValid, then runs each registered IMemberValidator after the built-in checks pass.
 * The per-row path checks name, short name and number text and lengths against the member entity
 * type, then compares new numbers with the members already stored. Stored members and the maximum
 * sequence per parent are loaded lazily, once, on first use of any getDbXxx accessor.
 * Sub-validators receive this instance on registration, so they can reach the shared model cache,
 * dimension, view and stored data.
 */
package kd.epm.epbs.business.model.view.valid;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.view.bean.vo.IMemberVO;
import kd.epm.epbs.business.model.view.bean.vo.MemberExcelVO;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.BizRequire;
import kd.epm.epbs.common.util.MetaUtils;

import org.apache.commons.lang3.StringUtils;

public class MemberValidator {

	private final EpbsModelCache modelCache;

	/**
	 * Resolved lazily from the model cache by dimNumber in getDimension.
	 */
	private DimensionBean dimension = null;

	private final String dimNumber;

	private final Long viewId;

	/**
	 * Lower-cased numbers of stored members, used to reject a new number that differs from a
	 * stored one only by letter case.
	 */
	private final Set<String> dbDimLowerNumber = Sets.newHashSet();

	private final Map<String, MemberBean> dbDimMemberMap = Maps.newHashMap();

	/**
	 * Maps a parent id to the largest fdseq among its children in the member tree table.
	 */
	private final Map<Long, Integer> dbSeqMap = Maps.newLinkedHashMap();

	/**
	 * Set at the start of loading, so a dimension with no stored members or sequences is not
	 * loaded again on every accessor call.
	 */
	private boolean hasInitData;


	// 存放引用名字集合
	private Set<String> refNumbers = null;

	public void setRefNumbers(Set<String> refNumbers) {
		this.refNumbers = refNumbers;
	}

	public Set<String> getRefNumbers() {
		return refNumbers;
	}

	private final List<IMemberValidator> validators = Lists.newLinkedList();

	public List<IMemberValidator> getValidators() {
		return validators;
	}

	/**
	 * 注册成员校验
	 *
	 * @param validator
	 */
	public void registerValidator(IMemberValidator validator) {
		// A null validator is ignored; otherwise it is linked back to this instance before being
		// added, so it can use the shared state during its own checks.
		if (validator != null) {
			validator.setMemValidator(this);
			getValidators().add(validator);
		}
	}

	public MemberValidator(EpbsModelCache modelCache, String dimNumber, Long viewId) {
		this.modelCache = modelCache;
		this.dimNumber = dimNumber;
		this.viewId = viewId;
	}

	protected EpbsModelCache getModelCache() {
		return this.modelCache;
	}

	protected DimensionBean getDimension() {
		if (dimension == null) {
			dimension = modelCache.getDimension(dimNumber);
		}
		return dimension;
	}

	protected Long getViewId() {
		return this.viewId;
	}

	/**
	 * 数据对象集合主要包含名称、编码、简称等信息，个全局维度 或者层次维度高级校验无关，在另外的验证方法里面。
	 *
	 * @param member
	 * @return ValidResult
	 */
	public ValidResult<String> valid(MemberExcelVO member) {
		// Checks run in order and the catch turns the first KDBizException into a failed result
		// carrying its message, so only one error is reported per row and registered validators
		// run only after the built-in checks pass.
		try {
			String name = member.getLocaleName();
			BizRequire.isTrue(StringUtils.isNotBlank(name), ResManager.loadKDString("名称为空，或不是文本内容。", "MemberValidator_1", "epm-epbs-business"));
			BizRequire.isFalse(StringUtils.containsAny(name, "\r", "\n"), ResManager.loadKDString("名称存在换行符。", "MemberValidator_2", "epm-epbs-business"));
			BizRequire.isTrue(MetaUtils.verifyMetaLength(getMemberDT(), "name", name), ResManager.loadKDString("名称过长。", "MemberValidator_3", "epm-epbs-business"));
			BizRequire.isTrue(MetaUtils.verifyMetaLength(getMemberDT(), "shortname", member.getLocaleShortName()), ResManager.loadKDString("简称过长。", "MemberValidator_4", "epm-epbs-business"));
			validNumber(member);
			if (!getValidators().isEmpty()) {
				for (IMemberValidator validator : getValidators()) {
					ValidResult<?> tmpValid = validator.valid(member);
					BizRequire.isTrue(tmpValid.isOk(), tmpValid.getErrMsg());
				}
			}
		} catch (KDBizException e) {
			return new ValidResult<>(e.getMessage());
		}

		return ValidResult.SUCCEED;
	}

	public void validNumber(MemberExcelVO saveMember) {
		String number = saveMember.getNumber();

		BizRequire.isFalse(StringUtils.isAnyBlank(number), ResManager.loadKDString("编码为空，或不是文本内容。", "MemberValidator_5", "epm-epbs-business"));

		boolean numberContainLineBreakBoolean = StringUtils.containsAny(number, "\r", "\n", " ");
		BizRequire.isFalse(numberContainLineBreakBoolean, ResManager.loadKDString("请重新输入编码，避免使用换行符或空格。", "MemberValidator_6", "epm-epbs-business"));
		// 编码长度校验
		boolean numberLengthCheck = MetaUtils.verifyMetaLength(getMemberDT(), "number", number);
		BizRequire.isTrue(numberLengthCheck, ResManager.loadKDString("编码过长。", "MemberValidator_7", "epm-epbs-business"));

		String msg = MemberSaveValidUtil.checkNumber(number);
		BizRequire.isFalse(msg != null, msg);

		// Updated rows keep their number and skip the duplicate checks; only rows flagged as new
		// are compared with stored members.
		if (saveMember.isUpdate()) {
			return;
		}

		if (saveMember.isAddNew()) {
			String lowNumber = number.toLowerCase();
			// The exact match is checked first, then the case-insensitive one; for example, with
			// "Acct01" stored, a new "Acct01" fails with the first message and a new "acct01" with
			// the second.
			BizRequire.isFalse(this.getDbDimMemberMap().containsKey(number),
					ResManager.loadKDString("该编码已存在于系统中。", "MemberValidator_8", "epm-epbs-business"));
			BizRequire.isFalse(this.getDbDimLowerNumber().contains(lowNumber),
					ResManager.loadKDString("在系统中已经存在该编码的大写或小写编码，请保持一致。", "MemberValidator_9", "epm-epbs-business"));
			return;
		}

	}

	/**
	 * Fills the number map and lower-case set from the member cache for this model and dimension,
	 * then queries the dimension type's member tree table for max(fdseq) grouped by fparentid.
	 */
	private void initDbMember(EpbsModelCache modelCache, String dimNumber) {
		this.hasInitData = true;

		DimensionBean dimension = modelCache.getDimension(dimNumber);
		DimTypeBean dimType = modelCache.getDimTypeById(dimension.getDimTypeId());
		String dimTypeTreeModel = dimType.getMemberTreemodel();
		String memberTreeTable = dimType.getMemberTreeTable();

		Long modelId = modelCache.getModel().getId();
		Long dimensionId = this.getDimension().getId();
		EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimensionId);

		Map<Long, MemberBean> memberMap = epbsMemberCache.getMemberMap();
		for (MemberBean memberBean : memberMap.values()) {
			this.dbDimLowerNumber.add(memberBean.getNumber().toLowerCase());
			this.dbDimMemberMap.put(memberBean.getNumber(), memberBean);
		}

		SqlBuilder sql = new SqlBuilder();
		sql.append("select fparentid, max(fdseq) as fdseq from ").append(memberTreeTable).append(" where ").append("fmodelid = ? and fdimensionid = ?", new Object[]{modelId, dimensionId})
				.append(" group by fparentid");
		try (DataSet ds = DB.queryDataSet("querySeq", modelCache.getAppDBRoute(), sql)) {
			if (ds != null) {
				for (Row row : ds) {
					dbSeqMap.put(row.getLong("fparentid"), row.getInteger("fdseq"));
				}
			}
		}
	}

	/**
	 * 数据库中当前维度数据.
	 *
	 * @return
	 */
	public Map<String, MemberBean> getDbDimMemberMap() {
		if (this.dbDimMemberMap.isEmpty() && !this.hasInitData) {
			this.initDbMember(this.modelCache, this.dimNumber);
		}
		return this.dbDimMemberMap;
	}

	public Set<String> getDbDimLowerNumber() {
		if (this.dbDimMemberMap.isEmpty() && !this.hasInitData) {
			this.initDbMember(this.modelCache, this.dimNumber);
		}
		return this.dbDimLowerNumber;
	}

	public Map<Long, Integer> getDbSeqMap() {
		if (this.dbSeqMap.isEmpty() && !this.hasInitData) {
			this.initDbMember(this.modelCache, this.dimNumber);
		}
		return this.dbSeqMap;
	}

	private DynamicObjectType dt = null;

	/**
	 * Cached entity type of the dimension type's member tree model; its field metadata gives the
	 * length limits for name, shortname and number.
	 */
	private DynamicObjectType getMemberDT() {
		if (dt == null) {
			EpbsModelCache modelCache = this.getModelCache();
			DimTypeBean dimType = modelCache.getDimTypeById(this.getDimension().getDimTypeId());
			dt = EntityMetadataCache.getDataEntityType(dimType.getMemberTreemodel());
		}
		return dt;
	}

	/**
	 * 对整个成员节点集合进行校验。
	 *
	 * @param members 存储的成员节点集合
	 * 校验项：
	 * 1、树型结构：循环引用
	 *
	 * @return ValidResult
	 */
	public ValidResult<String> batchValid(Map<String, IMemberVO> members) {
		ValidResult<String> valid = new ValidResult<String>();

		try {
			// 循环引用校验,这里获取到的是数据加载了的维度节点集合。
			// 如果想要整个维度所有节点都校验，需要自己补充节点信息
			MutableGraph<String> graph = GraphBuilder.directed().build();
			// Each member adds an edge from its parent number to its own number, so a loop in
			// parent links shows up as a directed cycle.
			for (IMemberVO member : members.values()) {
				graph.putEdge(member.getParentNumber(), member.getNumber());
			}
			if (Graphs.hasCycle(graph)) {

				// 找出有环的成员
				Set<String> nodePath = new LinkedHashSet<>();
				for (String node : graph.nodes()) {
					// Guava's reachableNodes includes the start node itself, which is why that
					// node is skipped below.
					Set<String> reachNodes = Graphs.reachableNodes(graph, node);
					for (String reachNode : reachNodes) {
						if (reachNode.equals(node)) {
							continue;
						}
						// A node that is reachable from node and can also reach node back lies on
						// a cycle with it.
						Set<String> subReachNodes = Graphs.reachableNodes(graph, reachNode);
						if (!subReachNodes.contains(node)) {
							continue;
						}

						// 找到环之后，查循环路径
						getCyclePath(graph, node, node, nodePath);

						// 对环里面的每个节点打印循环引用信息
						for (String pathNode : nodePath) {
							// The path holds numbers from the graph and each is looked up in
							// members to get its row index for the error entry.
							MemberExcelVO member = (MemberExcelVO) members.get(pathNode);
							valid.addValidResult(member.getRowIndex(),
									ResManager.loadKDString("维度成员树形结构存在循环引用。", "MemberValidator_10", "epm-epbs-business"));
						}

						break;
					}

					// 已经找到一条循环链路了，可以提升性能
					if (!nodePath.isEmpty()) {
						break;
					}
				}
			}

			// 循环引用校验成功后，再进行其他的校验。
			if (!valid.isOk() || getValidators().isEmpty()) {
				return valid;
			}
			for (IMemberValidator validator : getValidators()) {
				ValidResult<?> tmpValid = validator.batchValid(members);
				if (!tmpValid.isOk()) {
					valid.mergeErrorValidResult(tmpValid);
				}
			}
		} catch (Throwable ex) {
			// Any exception during batch checks replaces every collected entry with a single
			// failed result carrying the exception message.
			valid = new ValidResult<>(ex.getMessage());
		}

		return valid;
	}

	/**
	 * Depth-first walk from nextStartNode that always follows the first successor still able to
	 * reach originNode and not yet on the path, stopping when originNode is a direct successor.
	 * For edges A->B, B->C and C->A, starting at A yields A, B, C; adding A again at the end
	 * leaves a LinkedHashSet unchanged.
	 */
	private void getCyclePath(MutableGraph<String> graph, String originNode, String nextStartNode, Collection<String> path) {
		path.add(nextStartNode);

		Set<String> successors = graph.successors(nextStartNode);
		if (successors.contains(originNode)) {
			path.add(originNode);
			return;
		}

		for (String successor : successors) {
			Set<String> reachNodes = Graphs.reachableNodes(graph, successor);
			if (reachNodes.contains(originNode) && !path.contains(successor)) {
				getCyclePath(graph, originNode, successor, path);
				break;
			}
		}
	}

}
