/* Stand-in for the Kingdee Cosmic platform: the fields an operation plug-in asks to be loaded with its data, written from the callers. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() { return fieldKeys; }
}
