// Stand-in for the host platform's form configuration: the app that a form belongs to.
package kd.bos.form;

public class FormConfig {

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
