/*
 * Holds a shared item service and reads the isGalaxySystem JVM property that selects the dimension
 * used for permission checks.
 */
package kd.epm.epbs.business.permission.funcPerm;

/*
 * 权限项辅助类
 */
public class PermItemHelper {

	public static FuncPermItemService SERVICE = new FuncPermItemService();

    /** 系统属性 isGalaxySystem 为 true 时视为银河系统 */
	public static boolean isGalaxySystem() {
		String isGalaxySystem = System.getProperty("isGalaxySystem");
        // Matching ignores case, so TRUE also counts; an absent property gives false.
        if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
	}
	
}
