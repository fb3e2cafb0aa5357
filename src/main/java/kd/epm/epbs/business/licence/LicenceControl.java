/*
 * Decides whether a form may open under the product licence and offers platform version checks and
 * licence lookups. check maps the form to a business object through the app's
 * LICENCE_CONTROL_OBJID setting. On a platform newer than a fixed version, it then asks
 * LicenseServiceHelper about that app, object and current user; unmatched forms go to the
 * special-licence groups instead. The static block resolves two platform methods by reflection
 * once. getFormLicence() and getSpecialLicence() return null here, so their lookups yield null
 * unless a subclass overrides them.
 */
package kd.epm.epbs.business.licence;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.AppUtils;

public class LicenceControl {

    protected static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(LicenceControl.class);

    private static final String PLATFORM_VERSION= "4.0.000.0";

    private static final String SHOW_LOCK_VERSION= "6.0.0";

    private static final String TREE_IMAGE_VERSION= "6.0.2";

    /**
     * True only when both reflective lookups below succeed; otherwise setCancelFormShowParameter
     * does nothing.
     */
    private static boolean isFormShow;

    private static Method setCancelFormShowParameter;
    private static Method getCancelFormShowParameter;

    static{
        try {
            setCancelFormShowParameter = PreOpenFormEventArgs.class.getDeclaredMethod("setCancelFormShowParameter", String.class);
            getCancelFormShowParameter = LicenseCheckResult.class.getDeclaredMethod("getCancelFormShowParameter");
            isFormShow = true;
        }catch (NoSuchMethodException e){
            log.error("isFormShow is false", e);
        }
    }

    /**
     * 授权检验失败后，设置未授权页面
     * @param eventArgs 表单打开前事件参数
     * @param licenseCheckResult 授权校验结果
     */
    public static void setCancelFormShowParameter(PreOpenFormEventArgs eventArgs, LicenseCheckResult licenseCheckResult){
        if(!isFormShow){
            return;
        }
        Object msg = null;
        try{
            // The message read from the check result is passed unchanged to the event arguments;
            // any reflective failure is logged with that message and not rethrown.
            msg = getCancelFormShowParameter.invoke(licenseCheckResult); //未授权页面信息
            setCancelFormShowParameter.invoke(eventArgs, msg);//设置未授权的页面
        }catch (Exception e){
            log.error("setCancelFormShowParameter error:"+msg, e);
        }
    }



    /**
     * appId is ignored; each call returns a new base instance.
     */
    public static LicenceControl getInstance(String appId) {
        return new LicenceControl();
    }

    //全局配置参数
    protected Map<String, Set<String>> getFormLicence() {
        return null;
    }

    //非全局，根据appId配置
    protected Map<String, Set<String>> getFormLicenceByAppId(String appId) {
        if (StringUtils.isEmpty(appId) || !checkAppId(appId)) {
            return null;
        }

        Map<String, Set<String>> objToFormIds = null;
        //获取不同cloud下对应的表单和控件
        String config = ConfigurationContext.INSTANCE.loadProp(appId, AppConfigPropEnum.LICENCE_CONTROL_OBJID);
        // An EMR app without its own setting falls back to the EPBS app's value.
        if(StringUtils.isEmpty(config) && AppTypeEnum.EMR.getAppNum().equals(appId)){
            //EMR未配置时使用EPBS下的配置
            config = ConfigurationContext.INSTANCE.loadProp(AppTypeEnum.EPBS.getAppNum(), AppConfigPropEnum.LICENCE_CONTROL_OBJID);
        }
        if (StringUtils.isNotEmpty(config)) {
            objToFormIds = new HashMap<>(16);
            // The value is split on colons: the first part is the business object id and the
            // second a comma list of form ids, and parts after a second colon are ignored.
            // Example: X:f1,f2 gives {X=[f1, f2]}, while a value without a colon maps the whole
            // string to an empty set that no form matches.
            String[] objid = config.split(":");
            Set<String> set = new HashSet<>(16);
            if (objid.length > 1) {
                for(String formid : objid[1].split(",")){
                    set.add(formid);
                }
            }
            objToFormIds.put(objid[0], set);
        }
        return objToFormIds;
    }

    protected Map<String, Set<String>> getSpecialLicence() {
        return null;
    }

    protected final Map.Entry<String, Set<String>> getFormLicence(String formId) {
        if (null == getFormLicence()) {
            return null;
        }

        // Returns the first entry whose form set contains formId; if several sets contain it, the
        // choice follows the map's iteration order.
        Map.Entry<String, Set<String>> entry = getFormLicence().entrySet().stream().filter(e -> e.getValue().contains(formId)).findFirst().orElseGet(() -> null);

        return entry;
    }

    protected final Map.Entry<String, Set<String>> getFormLicence(String appId, String formId) {
        Map<String, Set<String>> objids =  getFormLicenceByAppId(appId);
        if (null == objids) {
            return null;
        }
        Map.Entry<String, Set<String>> entry = objids.entrySet().stream().filter(e -> e.getValue().contains(formId)).findFirst().orElseGet(() -> null);
        return entry;
    }

    protected final Map.Entry<String, Set<String>> getSpecialLicence(String formId) {
        if (null == getSpecialLicence()) {
            return null;
        }
        Map.Entry<String, Set<String>> entry = getSpecialLicence().entrySet().stream().filter(e -> e.getValue().contains(formId)).findFirst().orElseGet(() -> null);
        return entry;
    }

    public final LicenseCheckResult check(String appId, String formId) {

        // A matched entry's key is the business object id later sent to the licence service.
        Map.Entry<String, Set<String>> formLicence = getFormLicence(appId, formId);
        if (null != formLicence) {
            log.info(String.format("license_result:appId=%s,formId=%s", appId, formId));
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            if(StringUtils.isEmpty(appId)) {
                return new LicenseCheckResult(false, ResManager.loadKDString("许可校验失败：appid为空。", "LicenceControl_1", "epm-epbs-business", new Object[0]));
            }

            String platFormVersion = VersionService.getPlatFormVersion();
            // compareToIgnoreCase compares the strings character by character, not numerically.
            // Only a platform version that sorts after PLATFORM_VERSION triggers a real licence
            // check, and an older or empty version gets a passing result.
            boolean versionMatched = StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase(PLATFORM_VERSION) > 0;
            if (versionMatched) {
                return this.checkByAppAndBizObj(appId, formLicence.getKey(), userId);
            } else {
                return new LicenseCheckResult(true, "1");
            }
        }

        Map.Entry<String, Set<String>> specialLicence;
        if((specialLicence = this.getSpecialLicence(formId)) != null){
            // Reached only when the form is not under app form licensing; a null return means no
            // licence rule covers the form.
            return this.checkSpecialLicense(specialLicence.getKey());
        }
        return null;
    }

    /**
     * 校验特殊授权
     * @param groupNumber 组编码
     * @return LicenseCheckResult
     */
    protected final LicenseCheckResult checkSpecialLicense(String groupNumber){

        LicenseCheckResult re = null;
        String productVersion = LicenseServiceHelper.getProductVersion(); //当前的版本
        // A product version that is not a plain decimal makes BigDecimal throw
        // NumberFormatException. Example: 2.0 is above 1.0, so the group is checked, while 1.0 or
        // lower returns null.
        BigDecimal licenseVersion = new BigDecimal(productVersion.trim());

        if(licenseVersion.compareTo(new BigDecimal("1.0")) > 0){
            re = LicenseServiceHelper.checkPerformGroup(groupNumber);
        }
        return re;
    }

    public boolean lessThanV6(){
        // ThreadCache.get receives the key and a supplier that computes the answer. An empty
        // platform version counts as below SHOW_LOCK_VERSION, and the comparison uses the same
        // character-wise ordering as check.
        return ThreadCache.get("lessThanV6", () -> {
            String version = VersionService.getPlatFormVersion();
            return !(StringUtils.isNotEmpty(version) && version.compareToIgnoreCase(SHOW_LOCK_VERSION) >= 0);
        });
    }

    public boolean lessThan602(){
        return ThreadCache.get("lessThan602", () -> {
            // Uses the corrected version and the numeric dotted comparator, so 6.0.10 counts as
            // not below 6.0.2; any exception, such as from a non-numeric segment, is treated as
            // below.
            try {
                String version = VersionService.getPlatFormCorrectVersion();
                Comparator<String> comparator = VersionService.getVersionComparetor();
                return !(StringUtils.isNotEmpty(version) && comparator.compare(version, TREE_IMAGE_VERSION) >= 0);
            }catch (Exception e){
                return true;
            }
        });
    }


    /**
     * 授权控制
     */
    public LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjID, Long userId) {
        // The licence service is called with the app's metadata id, looked up from appId, not with
        // appId itself.
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj(AppMetadataCache.getAppInfo(appId).getId(), bizObjID, userId);
        if (result != null) {
            log.info(String.format("license_result:appid=%s,bizobjid=%s,userId=%s;%s,%s", appId, bizObjID, userId, result.getHasLicense(), result.getMsg()));
        }
        return result;
    }

    /**
     * 检查是否有操作权限 方便使用的方法
     * @param userId 检测用户是否有此权限
     * @return true：有权限，false：无权限
     */
    public boolean checkByAppAndBizObj2(String appId, String bizObjID, Long userId) {
        LicenseCheckResult result = this.checkByAppAndBizObj(appId, bizObjID, userId);
        // A null result from the licence service counts as no licence.
        return null != result ? result.getHasLicense() : false;
    }

    /**
     * 检查是否 有产品模块
     * @param appId 应用id
     * @return true：有功能模块，false：无功能模块
     */
    public boolean checkLicenseModules(String appId){
        LicenseCheckResult result = LicenseServiceHelper.checkLicenseModules(AppMetadataCache.getAppInfo(appId).getId());
        return null != result ? result.getHasLicense() : false;
    }

    /**
     * 校验appId是否合法
     * 如果非法返回false
     */
    public static boolean checkAppId(String appId){
        boolean check = false;
        try {
            // An appId must be in the app-number cache and its metadata must also load; any
            // exception in either step yields false.
            check = AppUtils.getAppNumsCache().contains(appId);
            if(check){
                AppMetadataCache.getAppInfo(appId);
            }
        }catch (Exception e){
            check = false;
        }
        return check;
    }
}
