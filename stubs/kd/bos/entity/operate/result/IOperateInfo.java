// Stand-in of the host platform's operation message, written for this project.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
