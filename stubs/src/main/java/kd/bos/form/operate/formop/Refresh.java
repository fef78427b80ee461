// Stand-in for the host platform's operation that reloads a bill from its show parameter.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Refresh extends FormOperate {

    public Refresh(String operateKey) {
        super(operateKey);
    }
}
