/*
 * Plain mutable holder for a collection validator: the document, the level, the action and an
 * error message. A new instance has no document, and its level and action default to the first
 * choices taken from ValidationParams.
 */
package t3.dataman.gui.collection;

import t3.utils.document.Document;

public class ValidatorInfo
{
	public Document					validator;
	public String					validationLevel;
	public String					validationAction;
	public String					errorMessage;
	
	public ValidatorInfo()
	{
		this.validator			= null;
		this.validationLevel	= ValidationParams.VALIDATION_LEVELS[1];	// default is "strict"
		this.validationAction	= ValidationParams.VALIDATION_ACTIONS[0];	// default is "error"
		this.errorMessage		= null;
	}
}
