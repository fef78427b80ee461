// Stand-in for the host platform's event after the operation's transaction.
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
