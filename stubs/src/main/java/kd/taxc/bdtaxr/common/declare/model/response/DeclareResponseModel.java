// Replacement for the sibling tax module's declaration response: the outcome of generateSbb.
package kd.taxc.bdtaxr.common.declare.model.response;

/** A plain bean so that it goes through JSON and back; an empty error message means success. */
public class DeclareResponseModel {

    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
