// Replacement for the sibling tax module's declaration message sender: the message goes to the log.
package kd.taxc.bdtaxr.common.mq;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DeclareMQSender {

    private static final Log LOG = LogFactory.getLog(DeclareMQSender.class);

    /** Announces a change of a declaration (type, e.g. PAY, and action) to the other tax apps. */
    public static void sendMQ(DynamicObject declare, Date payDate, String type, String act) {
        LOG.info("declare mq " + type + "/" + act + ": declaration " + declare.getPkValue()
                + " (" + declare.getString("billno") + "), pay date " + payDate);
    }
}
