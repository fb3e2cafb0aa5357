// Stand-in of the host platform's data-entity base, written for this project.
package kd.bos.dataentity.entity;

/**
 * What every data entity has: its primary key value.
 */
public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
