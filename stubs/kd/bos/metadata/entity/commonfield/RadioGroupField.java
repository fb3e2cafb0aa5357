// Stand-in of the host platform's form designer field metadata, written for this project.
package kd.bos.metadata.entity.commonfield;

/**
 * Radio group field: a combo field shown as radio buttons.
 */
public class RadioGroupField extends ComboField {
}
