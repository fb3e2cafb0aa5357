/*
 * Declares an empty helper class with no fields or methods.
 */
package kd.epm.epbs.business.model.member;

public class MemberServiceHelper {
}
