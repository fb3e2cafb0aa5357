/*
 * Bundles what one audit write needs: the model ID, the cube number and the list of OLAP commands
 * to record. OlapAuditServiceHelper builds it and hands it to
 * OlapAuditService.enhanceCommandWithAuditReal.
 */
package kd.epm.epbs.business.log.audit;

import java.util.List;

import kd.bos.olap.dataSources.CommandInfo;
import kd.epm.epbs.common.apitest.ApiTestModel;
import kd.epm.epbs.common.apitest.ApiTestParam;

@ApiTestModel("审计日志上下文")
public class OlapAuditContext {
    @ApiTestParam("体系ID")
    private Long modelId;
    @ApiTestParam("Cube编码")
    private String cubeNumber;
    @ApiTestParam("多维指令集合")
    private List<CommandInfo> commandInfos;

    /**
     * The list is stored as given, not copied. The collection overload in OlapAuditServiceHelper
     * passes a fresh ArrayList.
     */
    public OlapAuditContext(Long modelId, String cubeNumber, List<CommandInfo> commandInfos) {
        this.modelId = modelId;
        this.cubeNumber = cubeNumber;
        this.commandInfos = commandInfos;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public List<CommandInfo> getCommandInfos() {
        return commandInfos;
    }

    public void setCommandInfo(List<CommandInfo> commandInfos) {
        this.commandInfos = commandInfos;
    }
}
