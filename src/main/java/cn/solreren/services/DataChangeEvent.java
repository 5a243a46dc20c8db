/*
 * Immutable event carrying only a name, which subscribers compare to tell events apart.
 */
package cn.solreren.services;

/** EventBus 上的数据变化通知，以名字区分。 */
public class DataChangeEvent {
    private String dataName;

    public DataChangeEvent(String dataName) {
        this.dataName = dataName;
    }

    public String getDataName() {
        return dataName;
    }
}
