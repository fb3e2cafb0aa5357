/*
 * Declares an empty public class with no fields or methods.
 */
package kd.epm.epbs.business.model.bizmodel;

public class BizModelMemberServiceHelper {
}
