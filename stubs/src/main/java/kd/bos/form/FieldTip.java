// Stand-in for the host platform's tip shown next to a field.
package kd.bos.form;

public class FieldTip {

    public enum FieldTipsLevel {
        Info
    }

    public enum FieldTipsTypes {
        others
    }

    private final String fieldKey;
    private final String tip;
    private boolean success;

    /**
     * This stub ignores the level and type arguments, which the platform's FieldTip keeps.
     */
    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
