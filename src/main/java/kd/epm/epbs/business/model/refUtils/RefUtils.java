/*
 * Joins each reference's business number and name, quoted and separated by 、, onto s2, then
 * formats that into the two-placeholder template and appends the result.
 */
package kd.epm.epbs.business.model.refUtils;

import java.util.List;

import kd.epm.epbs.business.model.memberref.RefBean;

public class RefUtils {

    public static void buildErrorMsg(List<RefBean> hasRefList, String templateStr, String s1, String s2, StringBuilder stringBuilder) {
        StringBuilder link = new StringBuilder();
        for (RefBean refBean : hasRefList) {
            link.append("“").append(refBean.getBizNumber()).append(" ").append(refBean.getBizName()).append("“、");
        }
        // Cuts the trailing 、. The list must be non-empty, or the end index becomes -1 and
        // substring throws.
        s2 += link.substring(0, link.length() - 1);
        String msg = String.format(templateStr, s1, s2);
        stringBuilder.append(msg);
    }
}
