// Stand-in for the host platform: a form's view, what its user sees.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IFormView getParentView();

    void close();

    void download(String url);

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    <T> T getService(Class<T> type);

    void setStatus(OperationStatus status);

    void setEnable(Boolean enabled, String... keys);

    void setEnable(Boolean enabled, int rowIndex, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int duration);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);
}
