// Stand-in for the host platform: the inline style of an opened form.
package kd.bos.form;

public class StyleCss {
}
