/*
 * Creates a fresh formula object for a function name and hands it that name. The name-to-class
 * lookup goes through ThreadCache, with FormulaRegister as the loader.
 */
package kd.epm.epbs.business.rules.support.formulas;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;

/**
 * 公式计算工厂，每个公式单独创建一个实例
 */
public class FormulaCalculateFactory {

    /**
     * 获取指定公式名的实例对象
     * @param formulaName 公式名
     */
    public static <T extends IFormula> T getFormulaModel(String formulaName){
        // An unknown name makes the FormulaRegister loader throw. Keys are the raw name, so "abs"
        // and "ABS" are cached separately but resolve to the same class.
        Class<? extends IFormula> clazz = (Class) ThreadCache.get(formulaName, () -> FormulaRegister.getFormulaModelClazz(formulaName));
        try {
            // Needs an accessible no-argument constructor; an instantiation failure becomes a
            // KDBizException naming the class.
            T t = (T) clazz.newInstance();
            t.setFormulaName(formulaName);
            return t;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(String.format("new instance class %s fail,cause:%s",clazz.getName(),e.getMessage()));
        }
    }
}
