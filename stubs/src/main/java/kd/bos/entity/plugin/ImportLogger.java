// Stand-in for the host platform's import log: messages by sheet row, and how many rows failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {

    private final Map<Integer, List<String>> messages = new LinkedHashMap<>();
    private int failed;

    public ImportLogger log(int rowIndex, String message) {
        messages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        return this;
    }

    /** Counts one failed row; called once per logged failure, before or after its log. */
    public ImportLogger fail() {
        failed++;
        return this;
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }
}
