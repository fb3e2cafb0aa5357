/*
 * Declares a public class with no fields or methods.
 */
package kd.epm.epbs.business.permission.data;

public class DataPermLogHelper {
}
