// Stand-in for the host platform's message about one data entity of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
