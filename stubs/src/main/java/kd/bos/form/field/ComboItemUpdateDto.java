// Stand-in for the host platform: a change to one item of a combo control.
package kd.bos.form.field;

public class ComboItemUpdateDto {

    private final String itemValue;
    private boolean itemVisible = true;

    public ComboItemUpdateDto(String itemValue) {
        this.itemValue = itemValue;
    }

    public String getItemValue() {
        return itemValue;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }
}
