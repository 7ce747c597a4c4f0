// Stand-in for the host platform: a combo field; the items it offers are shown, and start as its metadata's items.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.property.ComboProp;
import standin.FormView;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems;

    public ComboEdit(String key, FormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        view.show("items " + key + ": " + comboItems);
    }

    public void updateComboItems(List<ComboItemUpdateDto> updates) {
        for (ComboItemUpdateDto update : updates) {
            // An item marked invisible is deleted from the list rather than hidden, so a later
            // update that sets it visible again cannot bring it back.
            if (!update.isItemVisible()) {
                getComboItems().removeIf(item -> item.getValue().equals(update.getItemValue()));
            }
        }
        view.show("items " + key + ": " + comboItems);
    }

    /** The items offered now. */
    public List<ComboItem> getComboItems() {
        if (comboItems == null) {
            comboItems = getProperty() instanceof ComboProp ? ((ComboProp) getProperty()).getComboItems().stream()
                .map(i -> new ComboItem(i.getName(), i.getValue())).collect(Collectors.toList()) : new ArrayList<>();
        }
        return comboItems;
    }
}
