/*
 * Holds one selected member of a dimension together with its selection scope, which defaults to 10
 * when not given. It renders the selection as two keys joined with "@".
 */
package kd.epm.epbs.business.model.f7;

public class SelectedDimMember {
    private long dimId;
    private long memberId;
    private int scope = 10;

    public SelectedDimMember() {

    }

    public SelectedDimMember(long dimId, long memberId) {
        this.dimId = dimId;
        this.memberId = memberId;
    }

    public SelectedDimMember(long dimId, long memberId, int scope) {
        this.dimId = dimId;
        this.memberId = memberId;
        this.scope = scope;
    }

    public long getDimId() {
        return dimId;
    }

    public void setDimId(long dimId) {
        this.dimId = dimId;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public String toSelectString(){
        // Member 42 with the default scope gives "42@10".
        return memberId + "@" + scope;
    }

    public String getKey(){
        // Identifies the member within its dimension, for example dimension 7 and member 42 give
        // "7@42".
        return dimId + "@" + memberId;
    }
}
