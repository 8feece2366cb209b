package t3.dataman.gui.megashell;

/**
 * A shell process that runs commands for the user; IntelliShell and content assist work through it.
 */
public abstract class MegaShell {
}
