// Stand-in for the host platform: a property that is a field shown on a form.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IFieldHandle extends IDataEntityProperty {

    LocaleString getDisplayName();
}
