/*
 * Implements IMemberDataSource with an empty body, adding no fields or methods.
 */
package kd.epm.epbs.business.rules.core;

import kd.epm.epbs.business.rules.api.IMemberDataSource;

public class MemberDataSource implements IMemberDataSource {



}
