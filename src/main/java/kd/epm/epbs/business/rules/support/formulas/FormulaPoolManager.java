/*
 * Groups formulas by function name so each kind can be handled together, and builds on demand a
 * map from each formula's UUID to its display text. Pushing creates a group the first time a name
 * appears, and pull returns null for a name never pushed. Iteration and parallelStreamEntry walk
 * the same live groups.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * 公式池管理，按公式名分组存放公式
 */
public class FormulaPoolManager implements Iterable<Map.Entry<String, List<IFormula>>> {

    private Map<String, List<IFormula>> pool = new ConcurrentHashMap<>();
    /**
     * 公式UUID到公式文本的映射
     */
    private Map<String, Object> formulaMap = new HashMap<>();

    public void push(List<IFormula> formulas) {
        Objects.requireNonNull(formulas);
        formulas.forEach(f -> push(f));
    }

    /**
     * Only formulas whose display text contains an @ are added; the others are skipped without
     * notice.
     */
    public void pushBatchFormula(List<IFormula> formulas) {
        Objects.requireNonNull(formulas);
        formulas.forEach(f -> {
            if (f.toString().indexOf("@") != -1) {
                push(f);
            }
        });
    }

    public void push(IFormula formula) {
        // check creates the group first, so add never meets a missing list.
        check(formula.getName());
        pool.get(formula.getName()).add(formula);
    }

    public Map<String, Object> getFormulaMap() {
        // The map is built only while it is empty, so formulas pushed after the first call stay
        // absent until clear empties both maps.
        if (formulaMap.isEmpty()) {
            pool.values().stream().forEach(formulas -> formulas.forEach(formula -> {
                formulaMap.put(formula.getUUID(), formula.toString());
            }));
        }
        return formulaMap;
    }

    private void check(String formulaName) {
        if (!pool.containsKey(formulaName)) {
            pool.put(formulaName, new ArrayList<>());
        }
    }

    public List<IFormula> pull(String formulaName) {
        return pool.get(formulaName);
    }

    @Override
    public Iterator<Map.Entry<String, List<IFormula>>> iterator() {
        return pool.entrySet().iterator();
    }

    public void clear() {
        pool.clear();
        formulaMap.clear();
    }

    public Stream<Map.Entry<String, List<IFormula>>> parallelStreamEntry() {
        return pool.entrySet().parallelStream();
    }

    public boolean isEmpty(){
        return this.pool.isEmpty();
    }
}
