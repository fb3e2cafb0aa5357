// Stand-in of the host platform's entity property interface, written for this project.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    @Override
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    boolean isDbIgnore();
}
