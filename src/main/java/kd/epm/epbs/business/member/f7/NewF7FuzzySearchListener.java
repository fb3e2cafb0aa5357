/*
 * Fills a basedata field's fuzzy search results: each event's result list is replaced by at most
 * 10 rows from the parameter's entity. They are filtered by the parameter's list filter, the
 * field's own search filter and the root-exclusion rule, each row being [primary key as string,
 * number, name].
 */
package kd.epm.epbs.business.member.f7;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

import org.jetbrains.annotations.NotNull;

/**
 * F7联想搜索监听器
 */
public class NewF7FuzzySearchListener implements BasedataFuzzySearchListener {
    /**
     * Supplies entity number, fields, filters, order and primary key field for every search.
     */
    private AbstractMemberF7Parameter f7Parameter;

    protected AbstractMemberF7Parameter getF7Parameter() {
        return f7Parameter;
    }

    public NewF7FuzzySearchListener(AbstractMemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    /**
     * A new listener on each call; nothing is cached.
     */
    public static NewF7FuzzySearchListener getInstance(@NotNull AbstractMemberF7Parameter f7Parameter) {
        return new NewF7FuzzySearchListener(f7Parameter);
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent evt) {
        List<Object> queryData = evt.getQueryData();
        // The event's list is filled in place, so results already in it are discarded first.
        queryData.clear();
        // Copied so the filters added below stay local to this search.
        List<QFilter> filters = new ArrayList<>(getF7Parameter().listFilter().toList());
        if (evt.getSource() instanceof BasedataEdit) {
            BasedataEdit edit = (BasedataEdit) evt.getSource();
            if (edit.getSearchFilter() != null) {
                filters.add(edit.getSearchFilter());
            }
        }
        NewF7Utils.cantSelectRoot(filters, getF7Parameter());
        DynamicObjectCollection query =
            QueryServiceHelper.query(getF7Parameter().getEntityNumber(),
                getF7Parameter().fields(), filters.toArray(new QFilter[0]),
                getF7Parameter().getOrderBy(), 10);
        if (query != null) {
            for (DynamicObject object : query) {
                List<Object> data = new ArrayList<>();
                // Row positions are fixed: key, number, name; a null key value would throw
                // NullPointerException here.
                data.add(object.get(getF7Parameter().pkField()).toString());
                data.add(object.get("number"));
                data.add(object.get("name"));
                queryData.add(data);
            }
        }

    }

}
