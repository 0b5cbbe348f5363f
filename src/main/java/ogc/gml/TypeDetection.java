package ogc.gml;

import java.text.DateFormat;
import java.util.regex.Pattern;

/**
 * Test-class to create a Typed value of some given value.
 */
public class TypeDetection {
	private final static Pattern booleanPattern = Pattern.compile("TRUE|true|FALSE|false");
	private final static Pattern gleitzahl = Pattern.compile("([+-]?[1-9][0-9]*[.,]?[0-9]*)|([+-]?0?[.,]?[0-9]+)|([+-]?[1-9][.,]?[0-9]+E[+-]?[1-9][0-9]*)");
	private final static Pattern ganzzahl = Pattern.compile("[-]?[1-9][0-9]*");
	private static final DateFormat dateFormat = DateFormat.getDateTimeInstance();

	/**
	 * Generates a typed version to the given value.
	 * @param value String Object with data to be typed
	 * @return Typed value, or {@code null} for a missing or blank value
	 */
	public static Object getTyped( String value ) {
	  Object dummy = null;
	  
	  if( value != null ) {
	    
	    // Trimmed text is used for the pattern matches, while the date and string fallbacks use
	    // the original value.
	    String check = value.trim();
	    if( check.length( ) < 1 ) {
	      return null;
	    }
	    
	    if( booleanPattern.matcher( check ).matches() ) {
	      dummy = Boolean.parseBoolean( check );
	    }
	    else if( ganzzahl.matcher( check ).matches() ) {
		    // Long.parseLong throws NumberFormatException for integers that do not fit a long.
		    Long longValue = null;
		    try {
		      longValue = Long.parseLong( check );
		    }
		    catch( NumberFormatException nfe ) {
		      // Integers that do not fit a long are kept as the original string, as text is.
		    }
		    // The bounds are strict, so 32767 becomes an Integer, and 2147483647 becomes a Long.
		    if( longValue == null ) {
		      dummy = value;
		    }
		    else if( Math.abs( longValue ) < Short.MAX_VALUE ) {
		      dummy = new Short( longValue.shortValue() );
		    }
		    else if( Math.abs( longValue ) < Integer.MAX_VALUE ) {
			    dummy = new Integer( longValue.intValue() );
		    }
		    else {
		      dummy = longValue;
		    }
        
	    }
	    else if( gleitzahl.matcher( check ).matches() ) {
	      
        check = check.replace( ',', '.' );
        String[] parts = check.split( "E" );
        boolean floating = false;
        if( parts.length > 1 ) {
          try {
            int exp = Integer.parseInt( parts[ 1 ] );
            double mantissa = Math.abs( Double.parseDouble( parts[ 0 ] ) );
            // The exponent and mantissa bounds are what decide that the value fits a Float; for
            // example, 3.5E10 stays a Double because 3.5 > 3.4028235.
            if( exp > -45 && exp < 39 && mantissa <= 3.4028235 ) {
              floating = true;
            }
          }
          catch( ArrayIndexOutOfBoundsException aioobe ) {
            System.out.println( check );
            aioobe.printStackTrace( );
          }
        }
        
        // The length limit allows at most 8 characters, plus one more each for a decimal point and
        // a sign; for example, "1.2345678" has 9 characters and is within the limit of 9.
        int size = 8;
        if( parts[ 0 ].contains( "." ) ) {
          size++;
        }
        if( parts[ 0 ].matches( "[+-].*" ) ) {
          size++;
        }
        
        // Without an exponent, floating stays false, so plain decimals always become Double.
        if( parts[ 0 ].length( ) < size && floating ) {
          dummy = Float.parseFloat( check );
        }
        else {
          dummy = Double.parseDouble( check );
        }
	    }
	    else {
	      try {
	        // The locale's default date-time format is used; a DateFormat is not thread-safe, and
	        // this one is shared.
	        dummy = dateFormat.parse( value );
	      }
	      catch( Exception e ) {
	        // Text that matches no pattern and is not a date is kept as the original untrimmed
	        // string.
	        dummy = value;
	      }
	    }
	  }
	  return dummy;
	}

}
