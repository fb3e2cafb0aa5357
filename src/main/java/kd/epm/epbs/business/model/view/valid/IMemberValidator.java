/*
 * Contract for validators that check one member or a number-keyed batch and are linked to a
 * MemberValidator.
 */
package kd.epm.epbs.business.model.view.valid;

import java.util.Map;

import kd.epm.epbs.business.model.view.bean.vo.IMemberVO;

public interface IMemberValidator {

    void setMemValidator(MemberValidator validator);

    MemberValidator getMemValidator();

    ValidResult<?> valid(IMemberVO member);

    ValidResult<?> batchValid(Map<String, IMemberVO> members);

}
