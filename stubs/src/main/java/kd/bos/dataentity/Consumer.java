// Stand-in for the host platform's consumer interface of listeners.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {

    void accept(T t);
}
