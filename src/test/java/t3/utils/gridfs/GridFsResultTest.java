/*
 * Checks that GridFsResult.removeFile drops every entry of its files list whose name equals the
 * given one, a null name included, and keeps the rest in their order.
 */
package t3.utils.gridfs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class GridFsResultTest {

    @Test
    void removeFileRemovesEveryFileOfThatNameAndNoOther() {
        GridFsResult result = new GridFsResult();
        result.files = new ArrayList<>();
        for (String name : Arrays.asList("a", "b", "a", null)) {
            // The name fills the first two constructor arguments and the others stay zero or null,
            // since only names are compared.
            result.files.add(new GridFsFile(name, name, 0, null, null, null, null, null));
        }
        result.removeFile("a");
        assertEquals(Arrays.asList("b", null), names(result.files));
        result.removeFile(null);
        assertEquals(List.of("b"), names(result.files));
    }

    private static List<String> names(List<GridFsFile> files) {
        return files.stream().map(GridFsFile::getName).collect(Collectors.toList());
    }
}
