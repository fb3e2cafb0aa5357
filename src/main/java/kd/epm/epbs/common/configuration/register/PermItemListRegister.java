/*
 * Builds an app's permission items from the file its permitem.file.path setting names.
 * IPropRegister.getResult calls register once per app and keeps the map.
 */
package kd.epm.epbs.common.configuration.register;

import java.util.Map;

import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.configuration.annotation.ConfigRegister;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.enums.IAppConfigProp;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.configuration.factory.PermItemFactory;

/**
 * An app's permission items, by form and button key, from the file its setting permitem.file.path names.
 */
@ConfigRegister
public class PermItemListRegister extends IPropRegister<Map<String, Map<String, PermItemBean>>> {

    @Override
    public Map<String, Map<String, PermItemBean>> register(String appnum, IAppConfigProp propEnum, String config) {
        // propEnum and config are ignored, because getResult passes null for both, so the path is
        // looked up here. A missing setting or file gives an empty map.
        return PermItemFactory.genPermItems(ConfigurationContext.INSTANCE.loadProp(appnum, AppConfigPropEnum.PERMITEM_FILE_PATH));
    }
}
