// Stand-in of the host platform's before-open form event, written for this project.
package kd.bos.form.events;

/**
 * Raised before a form opens; a handler may name the page shown instead of it.
 */
public class PreOpenFormEventArgs {
    private String cancelFormShowParameter;

    public void setCancelFormShowParameter(String cancelFormShowParameter) {
        this.cancelFormShowParameter = cancelFormShowParameter;
    }
}
