// Stand-in of the host platform's icon control, written for this project.
package kd.bos.form.control;

/**
 * An icon, drawn from a font class.
 */
public class Vector extends Control {
    private String fontClass;

    public String getFontClass() {
        return fontClass;
    }

    public void setFontClass(String fontClass) {
        this.fontClass = fontClass;
    }
}
