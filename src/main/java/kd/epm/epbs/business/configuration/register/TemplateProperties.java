/*
 * Empty holder type returned by TemplateRegister; it carries no fields.
 */
package kd.epm.epbs.business.configuration.register;

public class TemplateProperties {



}
