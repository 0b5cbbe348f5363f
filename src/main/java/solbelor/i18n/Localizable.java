package solbelor.i18n;

import java.util.Locale;

/**
 * <p>
 * interface for internationalization with a {@link I18n}.
 * </p>
 * <p>
 * a Class should prepare registration and initialization:
 * 
 * <pre>
 * public Constructor() {
 *      ...
 *      I18n.registerForL10n( this );
 * }
 * 
 * ..
 * 
 * public void setLocale( Locale locale ) {
 * 
 *      String hollaWelt = resources.getString( &quot;HollaWeltKey&quot;, locale );
 *      ...
 * }
 * </pre>
 * 
 * </p>
 * 
 * 
 */
public interface Localizable {

    /**
     * switches locale, should be called just by I18n
     * 
     * @param currentLocale
     *            the new Locale
     */
    void setLocale( Locale currentLocale );

}
