package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * The content of a message one form sends another (IPluginProviderService to IConsumerService);
 * serializable, since it may travel through a page cache.
 *
 * @param <T> the type of the content the implementation carries
 */
public interface IContext<T> extends Serializable {
}
