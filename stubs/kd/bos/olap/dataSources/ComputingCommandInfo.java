// Stand-in of the host platform's OLAP computing command, written for this project: calculation items run on the
// cells inside the filter, writing one measure.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class ComputingCommandInfo extends CommandInfo {
    private List<DimensionFilterItem> filter = new ArrayList<>();
    private String mainMeaName;
    private final List<AbstractLambdaExpressionItem> expressionItems = new ArrayList<>();

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    /** The members each filtered dimension keeps; dimensions left out keep all. */
    public void setFilter(List<DimensionFilterItem> filter) {
        this.filter = filter;
    }

    public String getMainMeaName() {
        return mainMeaName;
    }

    /** The measure read and written. */
    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }

    /** Run in order, so a later item reads what an earlier one wrote. */
    public List<AbstractLambdaExpressionItem> getExpressionItems() {
        return expressionItems;
    }
}
