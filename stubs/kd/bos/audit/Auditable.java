// Stand-in of the host platform's cost audit, written for this project: one audited piece of work, ended by close.
package kd.bos.audit;

public interface Auditable extends AutoCloseable {
    @Override
    void close();
}
