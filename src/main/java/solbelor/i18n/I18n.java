package solbelor.i18n;

import java.awt.Component;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.JComponent;

/**
 * Centralized access to all (global) localized components
 * 
 */
public final class I18n {

    /** collection of registered Localizables that need localization */
    private static Collection<WeakReference<Localizable>> Localizables = new LinkedList<WeakReference<Localizable>>();

    /** collection of registered Components that need localization */
    private static Collection<WeakReference<Component>> LocalizableComponents = new LinkedList<WeakReference<Component>>();

    /**
     * This method is central access for localization. It sets default swing Locale and distributes new Locale to
     * registered Components.
     * 
     * @param locale
     *            the new Locale
     */
    public static void setLocale( Locale locale ) {

        // set default
        JComponent.setDefaultLocale( locale );
        // The default is set before distribution, so objects registered later start with the new
        // locale.
        Locale.setDefault( locale );

        // set registered Localizables, dropping collected ones
        Iterator<WeakReference<Localizable>> localizableIterator = Localizables.iterator();
        // Callbacks must not call registerForL10n, because the list is being iterated here.
        while ( localizableIterator.hasNext() ) {
            Localizable localizable = localizableIterator.next().get();
            if ( localizable != null ) {
                localizable.setLocale( locale );
            } else {
                // Removal goes through the iterator so the list can shrink while it is being
                // walked.
                localizableIterator.remove();
            }
        }

        // set registered Components, dropping collected ones
        Iterator<WeakReference<Component>> componentIterator = LocalizableComponents.iterator();
        while ( componentIterator.hasNext() ) {
            Component component = componentIterator.next().get();
            if ( component != null ) {
                component.setLocale( locale );
            } else {
                componentIterator.remove();
            }
        }
    }

    /**
     * Registration.
     * 
     * @param localizable
     *            the component that should be registered
     */
    public static void registerForL10n( Localizable localizable ) {
        // Weak references keep registration from holding objects alive. Cleared entries are only
        // pruned during setLocale.
        Localizables.add( new WeakReference<Localizable>( localizable ) );
        // New registrants get the current default at once, so they are localized without waiting
        // for the next setLocale call.
        localizable.setLocale( Locale.getDefault() );
    }

    /**
     * Registration.
     * 
     * @param localizableComponent
     *            the component that should be registered
     */
    public static void registerForL10n( Component localizableComponent ) {
        LocalizableComponents.add( new WeakReference<Component>( localizableComponent ) );
        localizableComponent.setLocale( Locale.getDefault() );
    }

}
