/*
 * Holds the string keys of the rule page toolbar buttons and two enums. The enums name the kinds
 * of request the rule page sends and the kinds of response sent back to it. The button keys are
 * compile-time constants, so Java copies their values into each class that reads them, and
 * changing a value means rebuilding those classes too. Most request kinds pair with a response
 * kind of similar name, such as EVENT_SAVE with DATA_SAVE, but the two enums are not linked in
 * code and have different numbers of constants.
 */
package kd.epm.epbs.business.rules.models;

/**
 * Only static members live here. An enum constant's name is its string form through name() and
 * valueOf, so renaming a constant changes any text built from it and stops text made with the old
 * name from parsing.
 */
public class Constants {
    /**
     * 添加规则
     */
    public static final String BTN_ADD_RULE = "bar_addsegment";

    /**
     * 提交
     */
    public static final String BTN_SUBMIT = "bar_submit";

    /**
     * 执行顺序
     */
    public static final String BTN_SET_ORDER = "bar_setorder";

    /**
     * 调试
     */
    public static final String BTN_DEBUG = "bar_debug";

    /**
     * 执行日志查看
     */
    public static final String BTN_EXECUTE_LOG ="bar_executelog";

    /**
     * 刷新
     */
    public static final String BTN_REFRESH = "bar_refresh";

    /**
     * 到报表详设
     */
    public static final String BTN_CLOSE = "bar_close";

    /**
     * 保存
     */
    public static final String BTN_SAVE = "bar_save";

    /**
     * 全部启用/禁用
     */
    public static final String BTN_ENABLED = "bar_enabled";

    /**
     * 复制逻辑
     */
    public static final String BTN_COPY_LOGIC = "bar_copylogic";

    /**
     * 业务规则页面请求的类型
     * */
    public enum RequestType {
        /**
         * 逻辑禁用
         * */
        EVENT_LOGIC_DISABLED,

        /**
         * 保存
         * */
        EVENT_SAVE,

        /**
         * 效果表达式中嵌套因子集时，打开因子集
         */
        EVENT_FACTOR_SELECTOR,

        /**
         * f7表达式输入匹配
         * */
        EVENT_F7_MATCH,

        /**
         * 保存逻辑
         * */
        EVENT_LOGIC_SAVE,

        /**
         * 删除逻辑
         * */
        EVENT_LOGIC_DELETE,

        /**
         * 提交逻辑
         * */
        EVENT_LOGIC_SUBMIT,

        /**
         * 添加规则
         * */
        EVENT_NEW_RULE,

        /**
         * 逻辑中显示维度选择
         */
        EVENT_DIMS_F7,

        /**
         * 弹出维度成员选择
         */
        EVENT_DIM_F7,

        /**
         * 提交
         * */
        EVENT_SUBMIT_ALL,

        /**
         * 启用禁用
         * */
        EVENT_SWITCH_ENABLE,

        /**
         * 刷新页面
         * */
        EVENT_REFRESH,

        /**
         * close 关闭页面
         * */
        EVENT_EXIT,

        /**
         *  执行顺序 拖拽校验请求
         * */
        EVENT_CHANGE_SEQ_CHECK,

        /**
         * 测试逻辑请求
         * */
        EVENT_LOGIC_DEBUG
    }

    /**
     * 业务规则页面返回的类型
     * */
    public enum ResponseType {
        //初始化数据响应状态
        DATA_INIT,

        //添加新逻辑响应
        DATA_NEW_RULE,

        //因子集选择器响应
        DATA_FACTOR_SELECTOR,

        //F7 表达式输入匹配响应结果
        DATA_F7_MATCH_RESULT,

        //删除逻辑响应状态
        DATA_LOGIC_DELETE,

        //逻辑表达式状态是否禁用
        DATA_LOGIC_DISABLED,

        //提交逻辑状态是否成功
        DATA_LOGIC_SUBMIT,

        //保存当前面板响应
        DATA_SAVE,

        //逻辑表达式使用的维度成员选择结果响应
        DATA_DIM_F7_RESULT,

        //执行顺序改变响应
        DATA_CHANGE_SEQ,

        //执行顺序拖拽校验响应
        DATA_CHANGE_SEQ_CHECK,

        //提交所有响应
        DATA_SUBMIT_ALL,

        //启用禁用
        DATA_SWITCH_ENABLE,

        //copy 响应
        DATA_COPY_LOGIC,

        //逻辑保存到前端
        DATA_LOGIC_SAVE,

        //逻辑刷新到前端
        DATA_REFRESH,

        //业务规则退出
        DATA_EXIT,

        //index，Import/Export
        DATA_INDEX
    }
}
