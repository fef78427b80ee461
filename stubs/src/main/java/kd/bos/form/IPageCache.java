// Stand-in for the host platform's page cache: text values kept for the life of a view.
package kd.bos.form;

public interface IPageCache {

    void put(String key, String value);

    String get(String key);

    void remove(String key);
}
