// Stand-in for the host platform's do-nothing operation: only the plug-ins act on it.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {

    private String entityId;

    public Donothing(String operateKey) {
        super(operateKey);
    }

    /** A do-nothing operation of a list, on the rows of this entity. */
    public Donothing(String operateKey, String entityId) {
        super(operateKey);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
