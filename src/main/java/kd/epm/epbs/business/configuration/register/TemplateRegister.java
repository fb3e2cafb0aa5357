/*
 * Registers a configuration property whose value is an empty TemplateProperties object; register
 * ignores all three arguments and builds a new instance on every call.
 */
package kd.epm.epbs.business.configuration.register;

import kd.epm.epbs.common.configuration.annotation.ConfigRegister;
import kd.epm.epbs.common.configuration.enums.IAppConfigProp;
import kd.epm.epbs.common.configuration.register.IPropRegister;

@ConfigRegister
public class TemplateRegister extends IPropRegister<TemplateProperties> {



    @Override
    public TemplateProperties register(String appnum, IAppConfigProp propEnum, String config) {
        TemplateProperties templateProperties = new TemplateProperties();
        return templateProperties;
    }


}
