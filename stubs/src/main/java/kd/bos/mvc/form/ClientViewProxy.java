// Stand-in for the host platform's client proxy of a view: control methods meant for the browser are kept, in order.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    private final List<Object[]> actions = new ArrayList<>();

    /** Kept as {controlKey, methodName, args}; there is no browser to run them. */
    @Override
    public void invokeControlMethod(String controlKey, String methodName, Object... args) {
        actions.add(new Object[]{controlKey, methodName, args});
    }
}
