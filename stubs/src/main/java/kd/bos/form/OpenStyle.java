// Stand-in for the host platform's open style of a form; a child form opens the same way whatever its show type.
package kd.bos.form;

public class OpenStyle {

    public void setShowType(ShowType showType) {
    }
}
