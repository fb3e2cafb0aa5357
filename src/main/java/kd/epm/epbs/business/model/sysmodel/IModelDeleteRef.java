package kd.epm.epbs.business.model.sysmodel;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

/**
 * @description 体系删除引用
 */
public interface IModelDeleteRef {

    /**
     * 检测是否有引用
     * @param id 模型id
     * @return 引用检测对象
     */
    ModelRefResult check(long id);

    /**
     * 哪一类的引用
     * @return 引用分类
     */
    RefBizTypeEnum getRefBizType();
}
