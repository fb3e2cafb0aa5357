// Stand-in of the host platform's OLAP batch command, written for this project: levels run one after another.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class BatchCommandInfo extends CommandInfo {
    private final List<Level> levels = new ArrayList<>();

    public void addLevel(Level level) {
        levels.add(level);
    }

    public List<Level> getLevels() {
        return levels;
    }
}
