// Stand-in for the host platform's proxy of the client side of a view.
package kd.bos.form;

public interface IClientViewProxy {
}
