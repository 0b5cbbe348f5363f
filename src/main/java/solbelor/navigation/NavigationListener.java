/*
 * Callbacks for translation, rotation and zoom events, each receiving the navigation unit that
 * caused it.
 */
package solbelor.navigation;

import solbelor.plugin.NavigationUnitInterface;

import java.util.EventListener;

public interface NavigationListener extends EventListener
{
    void reportTranslation(NavigationUnitInterface nui);
    void reportRotation(NavigationUnitInterface nui);
    void reportZoom(NavigationUnitInterface nui);
}
