/*
 * Fixed option lists for the level and action combos; ValidatorInfo takes its defaults from them
 * by index.
 */
package t3.dataman.gui.collection;

public class ValidationParams
{
	public static final String[] VALIDATION_LEVELS = {
			"off",
			"strict",
			"moderate"
		};
	public static final String[] VALIDATION_ACTIONS = {
			"error",
			"warn"
		};

	
	private ValidationParams()	{	}

}
