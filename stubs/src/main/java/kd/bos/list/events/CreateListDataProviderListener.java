/* Stand-in for the Kingdee Cosmic platform: the listener that gives a list's data provider, written from the callers. */
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {
    void createListDataProvider(BeforeCreateListDataProviderArgs e);
}
