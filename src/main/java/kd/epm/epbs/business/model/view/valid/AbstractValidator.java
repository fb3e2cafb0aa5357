/*
 * Base for member validators. It keeps the member context given at construction and a settable
 * link to a MemberValidator, which subclasses read back through getMemValidator.
 */
package kd.epm.epbs.business.model.view.valid;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.model.view.context.IMemberContext;

public abstract class AbstractValidator implements IMemberValidator {

    protected static final Log log = LogFactory.getLog(AbstractValidator.class);

    /**
     * Null until setMemValidator is called; subclasses that read its maps need it set first.
     */
    private MemberValidator validator = null;

    @Override
    public void setMemValidator(MemberValidator validator) {
        this.validator = validator;
    }

    @Override
    public MemberValidator getMemValidator() {
        return validator;
    }

    private final IMemberContext context;

    protected IMemberContext getContext() {
        return context;
    }

    public AbstractValidator(IMemberContext context) {
        this.context = context;
    }

}
