/*
 * Declares an empty class with no fields or methods.
 */
package t3.dataman.gui.gridfsview;

public class GridFsSearchWorker
{
}
