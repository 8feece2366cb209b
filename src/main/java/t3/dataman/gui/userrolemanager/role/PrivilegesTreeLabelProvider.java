/*
 * Supplies text and icons for a tree of privileges and actions. A privilege shows its resource's
 * short string with a security icon, an action shows its name with a lightning icon, and other
 * elements fall back to the defaults.
 */
package t3.dataman.gui.userrolemanager.role;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.gui.ImageSource;
import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Privilege;
import t3.utils.userrolemanagement.containers.Resource;

public class PrivilegesTreeLabelProvider extends ColumnLabelProvider {
	@Override
	public String getText(Object element) {
		if (element instanceof Privilege){
			Resource resource = ((Privilege) element).getResource();
			return resource.toShortString();				
		} else if (element instanceof Action) {
			return ((Action) element).getName();
		} else {
			// Elements that are neither privileges nor actions get ColumnLabelProvider's default
			// text.
			return super.getText(element);
		}
	}
	
	@Override
	public Image getImage(Object element) {
		if (element instanceof Privilege){
			((Privilege) element).getResource();
			return ImageSource.getImage("/t3/utils/fc/roles/16x16/set_security_question.png");				
		} else if (element instanceof Action) {
			return ImageSource.getImage("/t3/utils/fc/roles/16x16/bullet_lightning_3t.png");
		} else {
			return super.getImage(element);
		}
	}
	
}
