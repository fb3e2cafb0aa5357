/*
 * Imports dimension members from spreadsheet rows in two stages: every row is converted, matched
 * against existing members and validated, and the members are saved only if the whole sheet
 * passes. execute drives transMembers, which uses syncCurrentMemberData and a lazily built
 * validator, then hands pages of up to 10,000 members to save. save splits members into new and
 * updated ones and builds or updates the matching base-member records. It writes all four groups
 * in one new transaction, refreshes leaf flags on the affected parents and clears entity caches.
 * The shared SaveMemberContext supplies the model cache, dimension, view, operation type and the
 * value-object helper.
 */
package kd.epm.epbs.business.model.view.handler;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.business.model.view.bean.utils.MemberVoUtils;
import kd.epm.epbs.business.model.view.bean.vo.IMemberVO;
import kd.epm.epbs.business.model.view.bean.vo.MemberExcelVO;
import kd.epm.epbs.business.model.view.bean.vo.MemberVO;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.business.model.view.valid.IMemberValidator;
import kd.epm.epbs.business.model.view.valid.MemberBaseExcelImportValidator;
import kd.epm.epbs.business.model.view.valid.MemberExtExcelImportValidator;
import kd.epm.epbs.business.model.view.valid.MemberValidator;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.QFBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Excel导入维度成员表，先识别检查，再统一保存数据
 */
public class MemberExcelImportHandler {
    public static final Log log = LogFactory.getLog(MemberExcelImportHandler.class);

    /**
     * Fields copied from each new tree member onto the base-member record created for it in save;
     * the base record's id is generated separately.
     */
    private final String[] MEMBER_FIELDS = {"dimension", "number", "shownumber", "name", "shortname", "description", "sourcetype", "datatype"};

    private final SaveMemberContext context;
    protected SaveMemberContext getContext() {
        return this.context;
    }

    protected EpbsModelCache getModelCache() {
        return getContext().getModelCache();
    }

    protected Long getModelId() {
        return getModelCache().getModel().getId();
    }

    protected String getDimNumber() {
        return getContext().getDimNumber();
    }

    protected Long getDimensionId() {
        return getContext().getDimensionId();
    }

    protected Long getViewId() {
        return getContext().getViewId();
    }

    /**
     * Handed to the validator only when getValidator first builds it, so it must be set before the
     * first validation to have any effect.
     */
    private Set<String> refNumbers = null;
    public void setRefNumbers(Set<String> refNumbers) {
        this.refNumbers = refNumbers;
    }

    public Set<String> getRefNumbers() {
        return refNumbers;
    }

    private MemberValidator validator = null;
    /**
     * Zero-based positions in the rows list. transMembers skips every index below the data-row
     * value, so entries 0 to 2 never become members.
     */
    public static final int HEAD_ROW_INDEX = 2;
    public static final int DATA_ROW_INDEX = 3;

    /**
     * Built once per handler from the base Excel-import validator for this model, dimension and
     * view. It is given the reference numbers and extended with the validator from
     * getExtExcelImportValidator, which subclasses can replace.
     */
    protected MemberValidator getValidator() {
        if (this.validator == null) {
            validator = MemberBaseExcelImportValidator.getValidator(getModelCache(), getDimNumber(), getViewId());
            validator.setRefNumbers(getRefNumbers());
            validator.registerValidator(getExtExcelImportValidator(getContext()));
        }
        return this.validator;
    }

    public MemberExcelImportHandler(SaveMemberContext context) {
        this.context = context;
    }

    protected int getHeadRowIndex() {
        return HEAD_ROW_INDEX;
    }

    protected int getBeginDataRowIndex() {
        return DATA_ROW_INDEX;
    }

    /**
     * 获取最大导入行
     */
    protected int getMaxRowCount() {
        // transMembers breaks only when the index exceeds this value, so index 500,000 itself is
        // still read; with entries 0 to 2 skipped, at most 499,998 data rows are converted.
        return 500_000;
    }

    /**
     * Insertion-ordered, duplicate-free record of every member number turned into a save object,
     * accumulated across all save calls on this handler.
     */
    private final Set<String> saveMemberNumbers = Sets.newLinkedHashSet();

    public Set<String> getSaveMemberNumbers() {
        return saveMemberNumbers;
    }

    /**
     * A null or empty row list adds nothing to workBookValid. Otherwise the sheet's result is
     * appended before conversion so the caller sees its errors. Saving happens only when
     * transMembers returns a non-empty list, which it never does after a failed validation.
     */
    public void execute(List<Map<Integer, String>> rows, List<ValidResult<String>> workBookValid) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        MemberVoUtils voUtils = getContext().getVoUtils();
        ValidResult<String> valid = new ValidResult<>();
        workBookValid.add(valid);
        // 数据源当前数据构建 DTO
        List<IMemberVO> members = transMembers(rows, valid, voUtils);
        // 分批保存
        if (CollectionUtils.isNotEmpty(members)) {
            // One page more than the whole quotient: 25,000 members give 3 pages covering
            // 0-10,000, 10,000-20,000 and 20,000-25,000. Exactly 20,000 gives a third, empty
            // sublist, which save ignores.
            int size = 10_000;
            int page = (members.size() / size) + 1;
            for (int i = 0; i < page; i++) {
                int start = i * size;
                int end = Math.min(members.size(), start + size);
                // Each page goes through its own save call and therefore its own new transaction.
                save(members.subList(start, end));
            }
        }
    }

    protected IMemberValidator getExtExcelImportValidator(SaveMemberContext context) {
        return MemberExtExcelImportValidator.get(context);
    }

    /**
     * 数据源当前数据构建DTO，校验不通过时返回null
     */
    protected List<IMemberVO> transMembers(List<Map<Integer, String>> rows, ValidResult<String> workValid, MemberVoUtils voUtils) {
        // excel数据校验和组装成实体
        List<IMemberVO> members = Lists.newLinkedList();
        for (int i = 0; i < rows.size(); i++) {
            Map<Integer, String> row = rows.get(i);
            if (i > getMaxRowCount()) {
                break;
            }
            // 数据行小于数据开始行 或者 行为空，则跳过
            if (i < getBeginDataRowIndex() || row.isEmpty()) {
                continue;
            }
            // 1. 数据转VO，数据封装
            MemberExcelVO member = voUtils.toMember(i, row);
            // toMember may return null, in which case the row is dropped without any error entry.
            if (member != null) {
                // 2. 数据赋值，上下级赋值
                syncCurrentMemberData(member);
                // 新增excel时，编码已存在于系统中，说明编码重复
                if (getContext().getOperationType() == MemberOperEnum.ADD && !member.isAddNew()) {
                    // Rows rejected here are kept out of members, so they are neither validated
                    // one by one nor saved.
                    workValid.addValidResult(i, ResManager.loadKDString("该编码已存在于系统中。", "MemberExcelImportHandler_1", "epm-epbs-business"));
                } else {
                    members.add(member);
                    // 单个成员校验
                    ValidResult<String> tmpValids = getValidator().valid(member);
                    // One failing row fails the whole sheet; its message is stored under the row
                    // index as a string key, for example "7" for the eighth entry.
                    if (!tmpValids.isOk()) {
                        workValid.setOk(tmpValids.isOk());
                        workValid.getValidResultMap().put(String.valueOf(i), tmpValids.getErrMsg());
                    }
                }
            }
        }

        // Batch validation runs only if every row passed. Members are keyed by number, and a
        // repeated number overwrites the earlier member but keeps its first position, because
        // re-putting a key in a LinkedHashMap does not move it.
        if (workValid.isOk()) {
            Map<String, IMemberVO> memberVOMap = Maps.newLinkedHashMapWithExpectedSize(members.size());
            members.forEach(m -> {
                IMemberVO vo = memberVOMap.put(m.getNumber(), m);
            });
            // 批量校验
            ValidResult<String> tmpValids = getValidator().batchValid(memberVOMap);
            if (!tmpValids.isOk()) {
                workValid.setOk(tmpValids.isOk());
                workValid.setErrMsg(tmpValids.getErrMsg());
                workValid.getValidResultMap().putAll(tmpValids.getValidResultMap());
            }
            else if (memberVOMap.size() != members.size()) {
                members.clear();
                members.addAll(memberVOMap.values());
            }
        }

        // A null result tells execute to save nothing.
        return workValid.isOk() ? members : null;
    }

    /**
     * 同步数据
     * @param memberExcelVO
     */
    protected void syncCurrentMemberData(MemberExcelVO memberExcelVO) {
        // Existing members are matched by number to the validator's database member map. A match
        // copies id, level, long number and leaf flag onto the row, so the row is treated as an update.
        MemberBean dbMember = getValidator().getDbDimMemberMap().get(memberExcelVO.getNumber());
        // 在已有的集合中获取到数据,说明是修改
        if (dbMember != null) {
            memberExcelVO.setId(dbMember.getId());
            memberExcelVO.setLevel(dbMember.getLevel());
            memberExcelVO.setLongNumber(dbMember.getLongNumber());
            memberExcelVO.setIsLeaf(dbMember.isLeaf());
        }
        // Receives the database match, or null when there is none; transMembers reads isAddNew
        // afterwards to reject existing numbers in ADD mode.
        memberExcelVO.checkAddNewOrUpdate(getContext().getVoUtils(), dbMember);

        // A parent number that is filled in but not found in this map leaves the parent id
        // unchanged.
        MemberBean parentMember = getValidator().getDbDimMemberMap().get(memberExcelVO.getParentNumber());
        // 上级存在则设置上级ID，未填写上级时默认挂在根节点下
        if (parentMember != null) {
            memberExcelVO.setParentId(parentMember.getId());
        }
        else if (StringUtils.isEmpty(memberExcelVO.getParentNumber())) {
            MemberBean rootMember = getContext().getModelCache().getRoot(getContext().getDimNumber(), getContext().getViewId());
            memberExcelVO.setParentNumber(rootMember.getNumber());
            memberExcelVO.setParentId(rootMember.getId());
        }
    }


    /**
     * Every element must be a MemberExcelVO, since each is cast. Objects are grouped by id into
     * updated and new tree members and into updated and new base members, then written in that
     * order inside one new transaction.
     */
    public void save(List<IMemberVO> members) {
        if (members == null || members.isEmpty()) {
            return;
        }

        MemberVoUtils voUtils = getContext().getVoUtils();

        // 分类存储数据
        Map<Long, DynamicObject> saveMembers = Maps.newLinkedHashMap();
        Map<Long, DynamicObject> addNewMembers = Maps.newLinkedHashMap();
        Map<Long, DynamicObject> addBaseMembers = Maps.newLinkedHashMap();
        Map<Long, DynamicObject> upBaseMembers = Maps.newLinkedHashMap();

        List<MemberExcelVO> upParentMembers = Lists.newLinkedList();
        // Old parents of moved members; they go to the leaf-flag update together with the current
        // parents.
        Set<Long> oldUpParentIds = Sets.newLinkedHashSet();
        for (IMemberVO memberVO : members) {
            MemberExcelVO excelVO = (MemberExcelVO) memberVO;
            // 记录上级变更的成员及其原上级
            if (excelVO.isUpdateParent()) {
                oldUpParentIds.add(excelVO.getOldParentId());
                upParentMembers.add(excelVO);
            }
        }

        // Existing rows of the updated members, keyed by id, handed to toMemberObject for each
        // row.
        Map<Object, DynamicObject> updateObjects = getUpdateObject(members, voUtils);
        Set<Long> baseMemberIds = Sets.newLinkedHashSet();

        for (IMemberVO memberVO : members) {
            MemberExcelVO excelVO = (MemberExcelVO) memberVO;

            DynamicObject object = voUtils.toMemberObject(excelVO, updateObjects);
            // A null object means the row yields nothing to save, and its number is not recorded.
            if (object == null) {
                continue;
            }
            getSaveMemberNumbers().add(excelVO.getNumber());
            // 更新数据
            if (excelVO.isUpdate()) {
                // Keyed by id, so a later object with the same id replaces the earlier one.
                saveMembers.put(object.getLong("id"), object);
                // The base member's id, read as "member_id" like the lookup below.
                baseMemberIds.add(object.getLong("member_id"));
            }
            // 新增数据
            else {
                addNewMembers.put(object.getLong("id"), object);
            }
        }

        EpbsModelCache modelCache = getModelCache();
        DimensionBean dimension = getContext().getDimension();
        DimTypeBean dimType = modelCache.getDimTypeById(dimension.getDimTypeId());


        // 处理基础数据
        if (!saveMembers.isEmpty()) {
            // Base records are loaded with only the fields copied below; if two loaded records
            // share an id, the later one wins in the map.
            QFilter qFilter = new QFilter("id", "in", baseMemberIds);
            DynamicObject[] baseMembers = BusinessDataServiceHelper.load(dimType.getBaseMemberModel(), "id,name, shortname, description", qFilter.toArray());
            Map<Long, DynamicObject> baseMemberMap = Arrays.stream(baseMembers).collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (key1, key2) -> key2));
            for (DynamicObject saveMember : saveMembers.values()) {
                DynamicObject baseMember = baseMemberMap.get(saveMember.getLong("member_id"));
                // An updated member whose base record is not found keeps only its tree-member
                // change.
                if (baseMember != null) {
                    baseMember.set("name", saveMember.get("name"));
                    baseMember.set("shortname", saveMember.get("shortname"));
                    baseMember.set("description", saveMember.get("description"));
                    upBaseMembers.put(baseMember.getLong("id"), baseMember);
                }
            }
        }
        if (!addNewMembers.isEmpty()) {
            for (DynamicObject addNewMember : addNewMembers.values()) {
                // Each new tree member gets a fresh base record with a global id and the
                // MEMBER_FIELDS values, linked through its member field before anything is saved.
                DynamicObject baseMember = BusinessDataServiceHelper.newDynamicObject(dimType.getBaseMemberModel());
                baseMember.set("id", GlobalIdUtil.genGlobalLongId());
                for (String memberField : MEMBER_FIELDS) {
                    baseMember.set(memberField, addNewMember.get(memberField));
                }
                addBaseMembers.put(baseMember.getLong("id"), baseMember);
                addNewMember.set("member", baseMember);
            }
        }


        // 按原层级排序上级变更的成员
        upParentMembers.sort(Comparator.comparing(MemberVO::getOldLevel));

        // 执行保存
        try (TXHandle tx = TX.requiresNew("importMemberSave")) {
            try {
                // 1.新增数据保存
                DynamicObjectUtils.save(new ArrayList<>(addNewMembers.values()));
                // 2.更新数据保存
                DynamicObjectUtils.save(new ArrayList<>(saveMembers.values()));
                // 3.新增基础成员数据
                DynamicObjectUtils.save(new ArrayList<>(addBaseMembers.values()));
                // 4.更新基础成员数据
                DynamicObjectUtils.save(new ArrayList<>(upBaseMembers.values()));

                // 更新叶子节点标记：新增、更新成员的上级及上级变更成员的原上级
                if (!addNewMembers.isEmpty() || !saveMembers.isEmpty() || !addBaseMembers.isEmpty() || !upBaseMembers.isEmpty()) {

                    // The base maps are filled only from addNewMembers and saveMembers, so this
                    // runs exactly when at least one tree member is added or updated.
                    DimensionServiceHelper.updateIsLeafByParentId(getParentIds(addNewMembers.values(), saveMembers.values(), oldUpParentIds),
                            getModelId(), getContext().getDimensionId(), getContext().getMemberModel());
                    // 清除缓存
                    clearEntityCache(dimType.getMemberTreemodel());
                    clearEntityCache(dimType.getBaseMemberModel());
                }

            } catch (Throwable ex) {
                // Any error is logged and the transaction marked for rollback, then rethrown as
                // KDBizException carrying only the message, so the stack trace appears only in the
                // log.
                log.error("MemberExcelImportHandler-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * 加载需要更新的成员的已有数据，按ID映射
     */
    protected Map<Object, DynamicObject> getUpdateObject(List<IMemberVO> members, MemberVoUtils voUtils) {
        // Only members flagged as updates are loaded, restricted to the current model and
        // dimension. The keys are Long ids although the map type says Object, and Collectors.toMap
        // throws IllegalStateException if two loaded rows share an id.
        if (members == null || members.isEmpty()) {
            return Collections.emptyMap();
        }

        Set<Long> memberIds = members.stream().filter(m -> ((MemberExcelVO) m).isUpdate())
                .map(IMemberVO::getId)
                .collect(Collectors.toSet());
        if (memberIds.isEmpty()) {
            return Collections.emptyMap();
        }

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getContext().getModel().getId());
        builder.add("dimension", "=", getContext().getDimensionId());
        builder.add("id", "in", memberIds);

        DynamicObject[] object = BusinessDataServiceHelper.load(getContext().getMemberModel(), voUtils.getFields(), builder.toArray());

        return Stream.of(object).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
    }


    /**
     * Returns the parents of the new and updated members plus the given old parents, deduplicated
     * in first-seen order; null or empty inputs are skipped.
     */
    protected Long[] getParentIds(Collection<DynamicObject> newMembers, Collection<DynamicObject> upMembers,
                                  Set<Long> upParentIds) {
        Set<Long> memberIds = Sets.newLinkedHashSet();
        if (newMembers != null && !newMembers.isEmpty()) {
            memberIds.addAll(newMembers.stream().map(m -> m.getLong("parent_id")).collect(Collectors.toSet()));
        }
        if (upMembers != null && !upMembers.isEmpty()) {
            memberIds.addAll(upMembers.stream().map(m -> m.getLong("parent_id")).collect(Collectors.toSet()));
        }
        if (upParentIds != null) {
            memberIds.addAll(upParentIds);
        }
        return memberIds.toArray(new Long[0]);
    }


    /**
     * Resolves the entity type named by entityNumber and calls both removal methods of
     * DataEntityCacheManager for it.
     */
    public static void clearEntityCache(@NotNull String entityNumber) {
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
        cacheManager.removeByDt();
        cacheManager.removeByFilterDt();
    }
}
