package kd.epm.epbs.common.bean;

/**
 * An app, known by its number and its id.
 */
public interface IAppType {
    /**
     * The app's number, as distinct from its platform id below.
     */
    String getAppNum();

    /** The app's id on the platform. */
    String getId();
}
