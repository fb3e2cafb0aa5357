/*
 * Extends the member selector parameter with a second, year dimension, so that selections are
 * year-period pairs. It records the year dimension id and builds the year filters that
 * PeriodDynamicTreeBuilder queries with. It turns off data permission and id-based selection, and
 * keeps selections as SelectedPeriod objects instead. selectedListRows turns each selection into a
 * list row under a fresh global id and records that id's year-period pair in yearPeriodIdMap,
 * which getYearPeriodIdMap exposes.
 */
package kd.epm.epbs.business.model.f7;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearPeriod;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.QFBuilder;

import org.jetbrains.annotations.NotNull;

public abstract class PeriodMemberF7Parameter extends MemberF7Parameter {
    /**
     * Year dimension ID
     */
    private long yearDimId;

    public long getYearDimId() {
        return yearDimId;
    }

    public void setYearDimId(long yearDimId) {
        this.yearDimId = yearDimId;
    }

    public PeriodMemberF7Parameter() {

    }

    /**
     * @param modelId     The model ID, compulsory.
     * @param yearDimId   The yearly dimension id is mandatory.
     * @param periodDimId Required fields for period dimension ID.
     */

    public PeriodMemberF7Parameter(@NotNull Long modelId, @NotNull Long yearDimId, @NotNull Long periodDimId) {
        // The period dimension becomes the parameter's own dimension, while the year dimension is
        // kept only as an id.
        super(modelId, periodDimId);
        this.yearDimId = yearDimId;

    }

    public PeriodMemberF7Parameter(@NotNull Long modelId,
                                   @NotNull String yearDimNumber,
                                   @NotNull String periodDimNumber) {
        super(modelId, periodDimNumber);
        // Resolves the year dimension's id from its number through the model cache.
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        this.yearDimId = modelCache.getDimension(yearDimNumber).getId();

    }


    /**
     * Data level permission processing. Returning null applies no data level permission filtering (all members are displayed).
     */
    @Override
    protected Set<Long> loadPermission() {
        return null;
    }

    @Override
    public PeriodDynamicTreeBuilder getTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        return new PeriodDynamicTreeBuilder(f7Parameter);
    }

    /**
     * Get the initial node query filter for the year within the period dimension
     */
    public QFBuilder getYearDimFilters() {
        log.info("begin-filters.");
        // Starts from the model filter, then limits rows to standard members of the year
        // dimension.
        QFBuilder builder = new QFBuilder();
        builder.add(getModelFilter());
        builder.add("dimension", "=", yearDimId);
        builder.add("isstandard", "=", true);
        // The enable filter is added unless not-enabled members are shown, and showDisable removes
        // it again. Rows are therefore limited to enabled members only when both flags are false.
        if (!isShowNotEnable()) {
            builder.add("enable", "=", "1");
        }
        // Show disabled members as well
        if (isShowDisable()) {
            builder.remove("enable");
        }

        // Skip the root level
        builder.add("level", ">", 1);

        // Restrict to the selectable range
        if (getSelectRangeIds() != null) {
            // Copying keeps the caller's range set unchanged when the 0 placeholder is added.
            Set<Long> tmpIds = new HashSet<>(getSelectRangeIds());

            // An empty range gets an invalid id 0 so that nothing matches instead of everything
            if (tmpIds.isEmpty()) {
                tmpIds.add(0L);
            }

            builder.add(pkField(), "in", tmpIds);
        }

        return builder;
    }

    /**
     * Selected list
     */
    private List<SelectedPeriod> selectedPeriodList;

    public List<SelectedPeriod> getSelectedPeriodList() {
        return selectedPeriodList;
    }

    public void setSelectedPeriodList(List<SelectedPeriod> selectedPeriodList) {
        this.selectedPeriodList = selectedPeriodList;
    }

    /**
     * Creates the list on the first add. A parameter with no selections keeps it null, and
     * selectedListRows then returns an empty collection.
     */
    public void addSelectedPeriodList(SelectedPeriod selectedPeriod) {
        if (selectedPeriodList == null) {
            selectedPeriodList = new ArrayList<>(10);
        }
        selectedPeriodList.add(selectedPeriod);
    }

    /**
     * Both setSelectIds overloads discard their ids; period selections are carried only by
     * selectedPeriodList.
     */
    @Override
    public void setSelectIds(Map<Long, Integer> selectIds) {
    }

    @Override
    public void setSelectIds(Set<Long> selectIds) {
    }

    /**
     * Filled by selectedListRows and never cleared, so each call adds entries under new ids beside
     * the earlier ones.
     */
    private final Map<Long, YearPeriod> yearPeriodIdMap = new HashMap<>(16);

    public Map<Long, YearPeriod> getYearPeriodIdMap() {
        return yearPeriodIdMap;
    }

    @Override
    public ListSelectedRowCollection selectedListRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (selectedPeriodList != null) {
            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(getModelId(), getYearDimId());
            for (SelectedPeriod selectedPeriod : selectedPeriodList) {
                // Each row gets a newly generated global id; the yearPeriodIdMap entry below maps
                // that id back to the year and period.
                long id = GlobalIdUtil.genGlobalLongId();
                YearPeriod yearPeriod = new YearPeriod(selectedPeriod.getYearId(), selectedPeriod.getPeriodId());
                MemberBean member = epbsMemberCache.getMember(selectedPeriod.getYearId());
                // The year number stays unset when the year id is not in the year dimension's
                // member cache.
                if (member != null) {
                    yearPeriod.setYearNumber(member.getNumber());
                }
                yearPeriodIdMap.put(id, yearPeriod);
                ListSelectedRow row = new ListSelectedRow(id);
                Map<String, Object> dataMap = new HashMap<>();
                // Only the selection scope is carried in the row's data map.
                dataMap.put("scope", selectedPeriod.getScope());
                row.setDataMap(dataMap);
                rows.add(row);
            }
        }

        return rows;
    }
}
