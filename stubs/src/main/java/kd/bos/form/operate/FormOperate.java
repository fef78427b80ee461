// Stand-in for the host platform's form operation: an operation that runs on the form's data.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
