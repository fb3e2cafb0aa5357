// Stand-in of the host platform's HTML control, written for this project.
package kd.bos.form.control;

/**
 * A control showing HTML content.
 */
public class Html extends Control {
    private String content;

    /** Sets the HTML shown (the platform's spelling). */
    public void setConent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
