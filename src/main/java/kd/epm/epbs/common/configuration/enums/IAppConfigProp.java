package kd.epm.epbs.common.configuration.enums;

/**
 * One app setting, by its key in the app's settings file.
 */
public interface IAppConfigProp {

    /** Key of the setting in epbs/config/&lt;appnum&gt;.properties. */
    String getKey();
}
