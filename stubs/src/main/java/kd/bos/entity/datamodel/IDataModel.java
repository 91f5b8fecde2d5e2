/* Stand-in for the Kingdee Cosmic platform: the data model of a form, written from the callers. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntry);
    IDataEntityProperty getProperty(String key);
    Object getValue(String key);
    Object getValue(String key, int row);
    Object getValue(String key, int row, int parentRow);
    void setValue(String key, Object value);
    void setValue(String key, Object value, int row);
    void setValue(String key, Object value, int row, int parentRow);
    void setItemValueByID(String key, Object id);
    void setItemValueByID(String key, Object id, int row);
    DynamicObjectCollection getEntryEntity(String entry);
    DynamicObject getEntryRowEntity(String entry, int row);
    DynamicObject getEntryRowEntity(String entry, int row, int parentRow);
    int getEntryRowCount(String entry);
    int getEntryCurrentRowIndex(String entry);
    void setEntryCurrentRowIndex(String entry, int row);
    int createNewEntryRow(String entry);
    int createNewEntryRow(String entry, DynamicObject row);
    int[] batchCreateNewEntryRow(String entry, int count);
    int appendEntryRow(String entry, int parentRow);
    void deleteEntryRow(String entry, int row);
    void deleteEntryRows(String entry, int[] rows);
    void deleteEntryData(String entry);
    void updateEntryCache(DynamicObjectCollection rows);
    void beginInit();
    void endInit();
    void setDataChanged(boolean changed);
    boolean getDataChanged();
    void createNewData();
    void load(Object pk);
}
