// Stand-in of the host platform's tab control, written for this project.
package kd.bos.form.container;

/**
 * A tab control: the tab pages it holds (its items) and the one shown.
 */
public class Tab extends Container {
    private String currentTab;

    /** Shows the tab page with the key. */
    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }
}
