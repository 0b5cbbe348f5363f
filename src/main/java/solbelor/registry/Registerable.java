package solbelor.registry;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Mit dem Interface Registerable wird es möglich
 * ein Objekt über seine keyURI zu registrieren.
 */
public interface Registerable 
{
	//Abstraktion zur keyURI
	public URI getKeyURI() throws URISyntaxException;
}
