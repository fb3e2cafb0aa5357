// Stand-in of the host platform's OLAP command level, written for this project: commands that run after every
// command of the levels before.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class Level {
    private final List<CommandInfo> commands = new ArrayList<>();

    public void addCommand(CommandInfo command) {
        commands.add(command);
    }

    public List<CommandInfo> getCommands() {
        return commands;
    }
}
