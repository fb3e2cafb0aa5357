/*
 * Maps function names to formula classes found by scanning this package for the RuleFunction
 * annotation. One registry exists per value of CacheKeyUtil.getAcctId and is created on first use.
 * Names are stored and looked up in lower case, so lookups ignore case. The scan fills registers
 * and ruleRegisters with the same entries, and the first class found for a name wins. Unknown
 * names raise KDBizException with error code 20003.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.rules.annotation.RuleFunction;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.util.PackageScanner;

/**
 * 公式注册器,新增公式时为公式添加注解即可
 * @see RuleFunction
 */
public class FormulaRegister {

    private final Map<String, Class<? extends IFormula>> registers = new ConcurrentHashMap<>();
    /**
     * 存储业务规则支持的函数
     */
    private final Map<String, Class<? extends IFormula>> ruleRegisters = new ConcurrentHashMap<>();
    private final static Map<String, FormulaRegister> instances = new ConcurrentHashMap<>();

    /**
     * The constructor runs the package scan, and only getInstance calls it.
     */
    private FormulaRegister() {
        initRegister();
    }

    private void initRegister() {
        Set<Class<? extends IFormula>> classes = PackageScanner.scanPackageByAnnotation("kd.epm.epbs.business.rules.support.formulas",
                RuleFunction.class, this.getClass().getClassLoader());
        for (Class<? extends IFormula> clazz : classes) {
            innerRegister(clazz.getAnnotation(RuleFunction.class).value(), clazz);
            registerRuleSupportFormula(clazz.getAnnotation(RuleFunction.class).value(), clazz);
        }
    }


    /**
     * 注册业务规则公式函数到 ruleRegisters
     */
    private void registerRuleSupportFormula(String formulaName, Class<? extends IFormula> modelClazz) {
        if (ruleRegisters.containsKey(toLowerCase(formulaName))){
            return;
        }
        ruleRegisters.put(toLowerCase(formulaName),modelClazz);
    }


    private void innerRegister(String formulaName, Class<? extends IFormula> modelClazz) {
        if (registers.containsKey(toLowerCase(formulaName))){
            return;
        }
        registers.put(toLowerCase(formulaName),modelClazz);
    }

    private static FormulaRegister getInstance() {
        // ConcurrentHashMap.computeIfAbsent builds at most one registry per account key, so
        // concurrent first calls share a single scan.
        return instances.computeIfAbsent(CacheKeyUtil.getAcctId(),k -> new FormulaRegister());
    }

    public static Class<? extends IFormula> getFormulaModelClazz(String formulaName) {
        Class<? extends IFormula> formulaClazz = getInstance().registers.get(toLowerCase(formulaName));
        if (formulaClazz!=null){
            return formulaClazz;
        }
        // The maps are filled only in the constructor, so a miss reaches check, which throws; an
        // unknown name therefore ends in an exception rather than null.
        check(formulaName);
        return getInstance().registers.get(toLowerCase(formulaName));
    }

    public static Class<? extends IFormula> getRuleSupportFormulaModelClazz(String formulaName){
        Class<? extends IFormula> formulaClazz = getInstance().ruleRegisters.get(toLowerCase(formulaName));
        if (formulaClazz!=null){
            return formulaClazz;
        }
        // Same miss handling, checked against ruleRegisters.
        checkRuleFormula(formulaName);
        return getInstance().ruleRegisters.get(toLowerCase(formulaName));
    }

    private static void check(String formulaName) {
        if (!existFormula(formulaName)) {
            throw new KDBizException(CommonErrorCode.create("20003", formulaName));
        }
    }

    /**
     * Non-throwing test; it ignores case like the lookups.
     */
    public static boolean existFormula(String formulaName) {
        return getInstance().registers.containsKey(toLowerCase(formulaName));
    }

    private static void checkRuleFormula(String formulaName) {
        if (!existRuleFormula(formulaName)) {
            throw new KDBizException(CommonErrorCode.create("20003", formulaName));
        }
    }

    public static boolean existRuleFormula(String formulaName) {
        return getInstance().ruleRegisters.containsKey(toLowerCase(formulaName));
    }


    private static String toLowerCase(String s) {
        // Locale.ENGLISH keeps case folding locale-independent, so "IF" and "if" match under any
        // default locale.
        return s.toLowerCase(Locale.ENGLISH);
    }


}
