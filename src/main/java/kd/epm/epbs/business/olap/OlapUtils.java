/*
 * Turns a numeric operator code into an AggOperators value and wraps it, together with a factor
 * name, in an AggFactorMetadataItem.
 */
package kd.epm.epbs.business.olap;

import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggOperators;

public class OlapUtils {
    public static AggFactorMetadataItem createAggFactorMetadataItem(String factorname, int operator) {
        AggOperators aggOper;
        // Codes 1 to 4 select plus, subtract, multiply and divide, and 5 selects no consolidation
        // in the current dimension. Any other value, including 0 or a negative number, falls to no
        // consolidation in any dimension; for example, 7 yields NoConsolidationInAnyDimension.
        switch (operator) {
            case 1:
                aggOper = AggOperators.PLUS;
                break;
            case 2:
                aggOper = AggOperators.SUBTRACT;
                break;
            case 3:
                aggOper = AggOperators.MULTIPLY;
                break;
            case 4:
                aggOper = AggOperators.DIVIDE;
                break;
            case 5:
                aggOper = AggOperators.NoConsolidationInCurrentDimension;
                break;
            default:
                aggOper = AggOperators.NoConsolidationInAnyDimension;
        }

        return new AggFactorMetadataItem(factorname, aggOper);
    }
}
