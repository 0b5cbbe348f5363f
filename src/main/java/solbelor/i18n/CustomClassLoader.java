package solbelor.i18n;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

/**
 * a custom class loader for user-extensible internationalization
 * 
 */
public class CustomClassLoader extends ClassLoader {

    /**
     * Bundles for the localized labels are looked up through this loader, so label files can be
     * supplied as plain files outside the classpath.
     */
    private static final Logger log = Logger.getLogger( CustomClassLoader.class.getPackage().getName() );

    /**
     * factory method
     * 
     * @return a correctly constructed object of this class
     */
    public static CustomClassLoader getInstance() {
        return new CustomClassLoader();
    }

    private CustomClassLoader() {
        // only for local usage
    }

    @Override
    protected URL findResource( String name ) {
        // The name is resolved against the working directory. The parent loader is asked first, so
        // classpath resources take precedence over files.
        File file = new File( name ); // e.g. ./application.properties
        try {            
            return file.getAbsoluteFile().toURI().toURL();
        } catch ( MalformedURLException e ) {
            log.warning( "MalformedURL: " + e );
            e.printStackTrace();
            return super.findResource( name );
        }
    }
}
