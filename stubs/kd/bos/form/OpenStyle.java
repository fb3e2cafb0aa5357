// Stand-in of the host platform's form opening style, written for this project.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    private StyleCss inlineStyleCss;

    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /** The container of the opening page the form is shown in. */
    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
