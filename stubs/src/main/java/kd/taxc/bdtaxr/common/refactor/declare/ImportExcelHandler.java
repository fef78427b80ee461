// Replacement for the sibling tax module's handler of a declaration imported from a sheet.
package kd.taxc.bdtaxr.common.refactor.declare;

import java.util.Map;

import kd.taxc.bdtaxr.common.vo.ImportDataVo;

public interface ImportExcelHandler {

    /** Checks and completes the parsed cells ("entity#row#field" to text); a KDBizException rejects the import. */
    void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap);

    /** The bill number of the new declaration. */
    String getBillNo(String id, String skssqz);
}
