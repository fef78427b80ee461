// Stand-in for the host platform's client proxy of a view: there is no browser, so control methods go nowhere.
package kd.bos.mvc.form;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    public void invokeControlMethod(String controlKey, String methodName, Object... args) {
    }
}
