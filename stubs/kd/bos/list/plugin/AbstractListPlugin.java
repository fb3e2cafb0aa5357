// Stand-in of the host platform's list plug-in base, written for this project.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * A plug-in of a list form, bound to the view it runs in.
 */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
}
