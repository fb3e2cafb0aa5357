/*
 * Switches on drag and drop in a page's view: each selected area's control becomes droppable, and
 * each element control in it becomes droppable and draggable. translateMessage separately unpacks
 * a bracketed, comma-separated string into its items.
 */
package kd.epm.epbs.business.page.model.util;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;

public class DragUtil {  
  
	public static void allDrag(IFormView view,Page page, Set<String>  dropPanels){
		for (Area a : page.getAreaList()) {
			// A null set selects every area; otherwise only areas whose sign is in the set are
			// handled.
			if (null != dropPanels && !dropPanels.contains(a.getSign())) {
				continue;
			}
			view.getControl(a.getSign()).setDroppable(true);
			a.getElementListList().forEach(e->{

				view.getControl(e.getSign()).setDroppable(true);
				view.getControl(e.getSign()).setDraggable(true);
			});
		}
	}
	
	public static void allDrag(IFormView view,Page page){
		allDrag( view, page, null);
	}
   
    /**
     * Strips the outer characters, splits on commas, then strips each piece's first and last
     * character: ["a","b"] becomes "a","b", then the two items a and b. A comma inside an item
     * splits it too.
     */
    public static String[] translateMessage(String text){  
        text = text.substring(1, text.length()-1);  
        String message[] = text.split(",");  
        for(int i = 0 ; i < message.length; i++){  
            message[i] = message[i].substring(1, message[i].length() - 1);  
        }  
         
        return message;  
    }   
}
