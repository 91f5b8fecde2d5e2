/* Stand-in for the Kingdee Cosmic platform: ordered keyed property collection, written from the callers. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    @Override
    public boolean add(IDataEntityProperty p) {
        byName.put(p.getName(), p);
        return super.add(p);
    }

    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        IDataEntityProperty p = byName.get(name);
        if (p == null) {
            for (Map.Entry<String, IDataEntityProperty> e : byName.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
        }
        return p;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
