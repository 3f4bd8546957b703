/*
 * Stand-in for android.support.v4.view.g, the shrunk name of MenuItemCompat: the same calls.
 */
package android.support.v4.view;

public class g extends MenuItemCompat {
}
