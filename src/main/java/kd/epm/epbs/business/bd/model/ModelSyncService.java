package kd.epm.epbs.business.bd.model;

import java.util.Collection;
import java.util.Map;

import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * Implementations receive every call made through ModelSyncHelper; save methods cover both
 * creation and modification of a model.
 */
public interface ModelSyncService {

	/**
	 * 报表类型同步接口，需根据报表类型对比查询需要处理的应用实例
	 *
	 * @param modelId    体系ID
	 * @param reportType 报表类型
	 */
	void saveEpbsModelByReportType(Long modelId, String reportType);

	/**
	 * 体系同步接口，指定应用
	 *
	 * @param modelId    体系ID
	 * @param srcAppType 源体系应用
	 * @param appTypes   需同步的应用集合
	 */
	void saveEpbsModel(Long modelId, AppTypeEnum srcAppType, AppTypeEnum[] appTypes);


	/**
	 * 应用体系批量更新接口（更新已存在的体系）
	 *
	 * @param modelIds 体系ID集合
	 */
	void updateEpbsModel(Collection<Long> modelIds);


	/**
	 * 应用体系批量删除接口
	 *
	 * @param modelIds 体系ID集合
	 */
	void deleteEpbsModel(Collection<Long> modelIds);

	/**
	 * 应用引用体系移除接口(披露绩效)
	 *
	 * @param model2AppnumMap 体系ID集合
	 */
	void removeEpbsModel2Appnum(Map<Long, Collection<AppTypeEnum>> model2AppnumMap);
}
