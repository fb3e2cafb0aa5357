/*
 * Subclasses NewF7Utils without adding members, exposing it under this package.
 */
package kd.epm.epbs.business.model.memberf7;

import kd.epm.epbs.business.member.f7.NewF7Utils;

public class MemberF7Utils extends NewF7Utils {
}
