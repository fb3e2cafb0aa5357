// Stand-in of the host platform's OLAP member item, written for this project: a member, with the children it
// aggregates (its factors) when they are given.
package kd.bos.olap.dataSources;

import java.util.List;

public class MemberMetadataItem extends MetadataItem {
    private List<AggFactorMetadataItem> factors;

    /** Null when the command does not change the factors. */
    public List<AggFactorMetadataItem> getFactors() {
        return factors;
    }

    public void setFactors(List<AggFactorMetadataItem> factors) {
        this.factors = factors;
    }
}
