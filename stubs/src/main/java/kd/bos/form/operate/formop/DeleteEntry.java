// Stand-in for the host platform's operation that deletes the selected rows of an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {

    public DeleteEntry(String operateKey) {
        super(operateKey);
    }
}
