// Stand-in for the host platform's code-rule service: the bill numbers of an entity.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /** The next number of the entity, without using it up. */
    String readNumber(String entity, DynamicObject bill, String orgId);

    /** Uses up the next number of the entity and gives it. */
    String getNumber(String entity, DynamicObject bill, String orgId);
}
