package kd.epm.epbs.business.rules.function;

/**
 * A member chosen in a rule scope: the view it is picked from, its number, the range of members
 * around it (a RangeEnum index) and the kind of choice (a ScopeMemberTypeEnum type).
 */
public class DimMember {

    private final String viewNumber;
    private final String memberNumber;
    private final String range;
    private final String type;

    /**
     * All four are kept as given, without checks. range and type stay strings, so readers turn
     * them into the enums themselves.
     */
    public DimMember(String viewNumber, String memberNumber, String range, String type) {
        this.viewNumber = viewNumber;
        this.memberNumber = memberNumber;
        this.range = range;
        this.type = type;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public String getRange() {
        return range;
    }

    public String getType() {
        return type;
    }
}
