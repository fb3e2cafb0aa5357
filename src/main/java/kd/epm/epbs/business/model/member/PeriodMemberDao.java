/*
 * Member DAO for period dimensions that adds nothing to the inherited queries.
 */
package kd.epm.epbs.business.model.member;

public class PeriodMemberDao extends MemberDao {

    public PeriodMemberDao(String entityName) {
        super(entityName);
    }
}
