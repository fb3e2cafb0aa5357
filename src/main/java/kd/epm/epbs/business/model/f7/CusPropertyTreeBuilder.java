/*
 * Builds the query that lists custom properties in the member selector. It starts from the base
 * class's filters and narrows them. It keeps only property data types whose enum marks them as
 * having property values. When the parameter carries a business model id, it also limits rows to
 * that model or to common-scope properties.
 */
package kd.epm.epbs.business.model.f7;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.model.PropScopeEnum;
import kd.epm.epbs.common.enums.model.PropTypeEnum;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseCusPropertyTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;

import org.jetbrains.annotations.NotNull;

public class CusPropertyTreeBuilder extends BaseCusPropertyTreeBuilder {
    protected CusPropertyTreeBuilder(@NotNull AbstractMemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    @Override
    protected QFBuilder getQueryCustomPropertyQFBuilder() {
        QFBuilder qfBuilder = super.getQueryCustomPropertyQFBuilder();
        // Only retrieve property types that carry property values
        List<String> types = Arrays.stream(PropTypeEnum.values()).filter(PropTypeEnum::isHasPropValue).map(PropTypeEnum::getValue).collect(Collectors.toList());
        qfBuilder.add(new QFilter("datatype", "in", types));
        // The cast requires the builder to be created with a MemberF7Parameter; any other
        // parameter type fails here with ClassCastException.
        MemberF7Parameter f7Parameter = (MemberF7Parameter) getF7Parameter();
        if(IDUtils.isNotNull(f7Parameter.getBizModelId())){
            // Business model properties can be retrieved at the same time
            qfBuilder.add(new QFilter("bizmodel","=",f7Parameter.getBizModelId()).or("scope","=", PropScopeEnum.COMMOM.getValue()));
        }
        return qfBuilder;
    }
}
