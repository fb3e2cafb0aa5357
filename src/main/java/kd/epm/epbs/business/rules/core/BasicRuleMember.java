/*
 * Empty class marked with the KSObject script annotation; it has no state or behavior.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.script.annotations.KSObject;

@KSObject
public class BasicRuleMember {

}
