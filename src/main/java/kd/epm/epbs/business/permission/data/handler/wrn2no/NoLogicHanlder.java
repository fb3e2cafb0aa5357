/*
 * Gives the members with neither read nor write permission by taking the parent's read/write
 * result and returning the input ids missing from it.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import kd.epm.epbs.business.permission.data.context.IPermContext;

public class NoLogicHanlder extends ReadWriteLogicHanlder{
    @Override
    public Collection<Long> getMemIds(IPermContext _ctx, String dimNum, Collection<Long> membIds) {
        Collection<Long> rwIds = super.getMemIds(_ctx, dimNum, membIds);
        // The parent gives null only when a null input was passed back unfiltered, which yields an
        // empty set here.
        if(rwIds == null){
            return Collections.emptySet();

        }
        if(rwIds.isEmpty()){
            return membIds;
        }
        return membIds.stream().filter(e -> !rwIds.contains(e)).collect(Collectors.toSet());
    }

    @Override
    public Collection<String> getMemNumbers(IPermContext _ctx, String dimNum, Collection<String> memNumbers) {
        return null;
    }
}
