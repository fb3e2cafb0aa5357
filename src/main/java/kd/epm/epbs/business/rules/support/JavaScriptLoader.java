/*
 * Loads the biz_rule.js script from the class path once and shares it as a ScriptInfo through a
 * single instance.
 */
package kd.epm.epbs.business.rules.support;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.script.ScriptInfo;
import kd.bos.script.util.SimpleScriptInfo;
import kd.epm.epbs.business.rules.exception.RuleException;

import org.apache.commons.io.IOUtils;

/**
 * <pre>
 *     业务规则 java动态执行脚本 js 载入类
 *     biz_rule.js
 * </pre>
 */
public class JavaScriptLoader {

    private final ScriptInfo jscontent;

    private JavaScriptLoader(){
        jscontent = new SimpleScriptInfo("biz_rule.js",getStringFromResources("epbs/rules/biz_rule.js"));
    }

    public ScriptInfo getBizRuleScript(){
        return this.jscontent;
    }

    /**
     * The JVM initializes this holder once, on the first getInstance call, so the script is read
     * lazily and only once. If that read fails, the first call gets an ExceptionInInitializerError
     * and later calls get NoClassDefFoundError.
     */
    private static class JavaScriptLoaderHolder{
        private final static JavaScriptLoader holder = new JavaScriptLoader();
    }

    public static JavaScriptLoader getInstance(){
        return JavaScriptLoaderHolder.holder;
    }

    /**
     * <pre>
     *      从jar中获取内容
     * </pre>
     */
    public static String getStringFromResources(String path) {
        try (InputStream in = JavaScriptLoader.class.getClassLoader().getResourceAsStream(path);){
            // 使用 Apache Commons IO 来将 InputStream 转换为字符串
            return IOUtils.toString(in, "UTF-8");
        }catch (IOException e){
            // An I/O error while reading is rethrown as an unchecked RuleException.
            throw new RuleException("load biz-rule.js failed!");
        }
    }

}
