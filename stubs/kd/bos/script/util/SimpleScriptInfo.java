// Stand-in of the host platform's plain script source, written for this project.
package kd.bos.script.util;

import kd.bos.script.ScriptInfo;

public class SimpleScriptInfo implements ScriptInfo {
    private final String name;
    private final String content;

    public SimpleScriptInfo(String name, String content) {
        this.name = name;
        this.content = content;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getContent() {
        return content;
    }
}
