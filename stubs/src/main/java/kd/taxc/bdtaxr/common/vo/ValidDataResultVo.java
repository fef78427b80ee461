// Replacement for the sibling tax module's result of a data check: passed, or failed with a message.
package kd.taxc.bdtaxr.common.vo;

public class ValidDataResultVo {

    private final Boolean success;
    private final String message;

    private ValidDataResultVo(Boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static ValidDataResultVo success() {
        return new ValidDataResultVo(Boolean.TRUE, null);
    }

    public static ValidDataResultVo fail(String message) {
        return new ValidDataResultVo(Boolean.FALSE, message);
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
