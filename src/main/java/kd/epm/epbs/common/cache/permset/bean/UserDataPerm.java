package kd.epm.epbs.common.cache.permset.bean;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.DataPermValEnum;

/**
 * Sorts the rows of one model and rule group by the permission their permval gives (the GIVE bit aside), until
 * gen makes them one DataPermTreeItem; a NOT_PERM row gives nothing.
 */
public class UserDataPerm {
    /**
     * Holds state between add and gen, so one instance serves one group at a time on one thread.
     */
    private final List<DataPermValueItem> read = new ArrayList<>();
    private final List<DataPermValueItem> write = new ArrayList<>();
    private final List<DataPermValueItem> except = new ArrayList<>();
    private final List<DataPermValueItem> manager = new ArrayList<>();

    public void add(int permval, DataPermValueItem item) {
        // Clearing the GIVE bit sorts a row by its own permission, so WRITE with GIVE lands in
        // write. Any other value, such as NOT_PERM, matches no branch and the row is dropped.
        int val = permval & ~DataPermValEnum.GIVE.getVal();
        if (val == DataPermValEnum.WRITE.getVal()) {
            write.add(item);
        } else if (val == DataPermValEnum.READ.getVal()) {
            read.add(item);
        } else if (val == DataPermValEnum.EXCEPT.getVal()) {
            except.add(item);
        } else if (val == DataPermValEnum.MANAGE.getVal()) {
            manager.add(item);
        }
    }

    /** The rows sorted so far, stamped with the version, and starts over; null when no row gave anything. */
    public DataPermTreeItem gen(long version) {
        // null rather than an empty item when nothing was sorted since the last gen.
        DataPermTreeItem item = read.isEmpty() && write.isEmpty() && except.isEmpty() && manager.isEmpty() ? null
                : new DataPermTreeItem(version, read.toArray(new DataPermValueItem[0]), write.toArray(new DataPermValueItem[0]),
                        except.toArray(new DataPermValueItem[0]), manager.toArray(new DataPermValueItem[0]));
        // Starting over lets the same instance sort the next group. toArray already copied the
        // rows, so the returned item is unaffected.
        read.clear();
        write.clear();
        except.clear();
        manager.clear();
        return item;
    }
}
