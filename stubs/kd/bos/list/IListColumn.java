// Stand-in of the host platform's list column, written for this project.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    /** The field the column shows, e.g. "number" or "voucherrows.account". */
    String getListFieldKey();

    LocaleString getCaption();
}
