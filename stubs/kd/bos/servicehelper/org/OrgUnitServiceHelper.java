// Stand-in of the host platform's org service, written for this project: one org tree, from bos_org's parent.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /**
     * The orgs below the given ones, at any depth, plus the given ones when includeSelf; the stand-in has one
     * view, so the view type is not used.
     */
    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>(includeSelf ? orgIds : new ArrayList<>());
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", new QFilter("parent", "in", level).toArray())) {
                if (!result.contains(row.getLong("id"))) {
                    result.add(row.getLong("id"));
                    next.add(row.getLong("id"));
                }
            }
            level = next;
        }
        return result;
    }
}
