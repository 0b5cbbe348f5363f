package solbelor.portrayal;

import java.io.Serializable;
import java.util.EventListener;

/**
 * listener for different selection events in the Java3D component
 *
 */
public interface VisualSelectionListener extends EventListener, Serializable {

	/**
	 * Receives the object passed to fireSelectionEvent by a scene this listener is registered on.
	 */
	public void handleSelection( Object selected );
}
