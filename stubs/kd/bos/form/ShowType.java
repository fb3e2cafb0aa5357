// Stand-in of the host platform's ways to show a form, written for this project.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage,
    Modal,
    /** Inside a container of the page that opens it (OpenStyle.setTargetKey). */
    InContainer
}
