// Replacement for the sibling tax module's request result: the data of a successful request.
package kd.taxc.bdtaxr.common.constant;

public class RequestResult {

    private final Object data;

    private RequestResult(Object data) {
        this.data = data;
    }

    public static RequestResult success(Object data) {
        return new RequestResult(data);
    }

    public Object getData() {
        return data;
    }
}
