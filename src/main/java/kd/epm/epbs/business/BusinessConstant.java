/*
 * Holds the system type name that resource string lookups are loaded under.
 */
package kd.epm.epbs.business;

public class BusinessConstant {

    public static final String SYSTEM_TYPE = "epm-epbs-business";
}
