// Replacement for the sibling tax module's multi-sheet declaration models and their header tables.
package kd.taxc.bdtaxr.common.enums;

public enum MultiTableEnum {
    TSCOO1("TSC001", "tpo_declare_main_tsc");

    private final String model;
    private final String declareMainTable;

    MultiTableEnum(String model, String declareMainTable) {
        this.model = model;
        this.declareMainTable = declareMainTable;
    }

    public String getModel() {
        return model;
    }

    /** The entity of the declaration headers of the model. */
    public String getDeclareMainTable() {
        return declareMainTable;
    }

    /** The model with this number, or null. */
    public static MultiTableEnum getMultiTableByModelNumber(String model) {
        for (MultiTableEnum table : values()) {
            if (table.model.equals(model)) {
                return table;
            }
        }
        return null;
    }
}
