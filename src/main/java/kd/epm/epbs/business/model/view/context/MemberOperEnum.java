/*
 * Lists the three member save operations, each with an integer sign (0, 1, 2) and a number string
 * equal to its constant name.
 */
package kd.epm.epbs.business.model.view.context;

public enum MemberOperEnum {

    ADD(0, "ADD"), UPDATE(1, "UPDATE"),
    ADD_AND_UPDATE(2, "ADD_AND_UPDATE");

    private final int sign;
    private final String number;

    MemberOperEnum(int sign, String number) {
        this.sign = sign;
        this.number = number;
    }

    public int getSign() {
        return sign;
    }

    public String getNumber() {
        return number;
    }
}
