package ogc.gml.util.sax.schema;

import java.text.DateFormat;
import java.util.regex.Pattern;

/**
 * Class for seperating numeric datatypes
 *  
 */
public class TypeDetection
{

	// matches the boolean literals
	private final static Pattern	booleanPattern	= Pattern.compile("TRUE|true|FALSE|false");
	// detecting floating point numbers, with optional exponent
	private final static Pattern	gleitzahl	= Pattern.compile("([+-]?[1-9][0-9]*[.,]?[0-9]*)|([+-]?0?[.,]?[0-9]+)|"
	                +
	                "([+-]?[1-9][.,]?[0-9]+E[+-]?[1-9][0-9]*)");
	// detecting natural numbers
	private final static Pattern	ganzzahl	= Pattern.compile("[+-]?[1-9][0-9]*");
	// detecting dates according to location settings
	private final static DateFormat	dateFormat	= DateFormat.getDateTimeInstance();

	/**
	 * Returns an object (Boolean, Short, Integer, Long, Float, Double, Date or the
	 * given String) according to the given content
	 * @param value
	 * @return detected 
	 */
		public static Object getTyped(String value)
		{
			Object          detected = null;
			
			if (value != null) 
			{ 
				String check = value.trim();
	
				if (check.length() < 1) return null;
			
				if (booleanPattern.matcher(check).matches())
					detected = new Boolean(Boolean.parseBoolean(check));
				else if (ganzzahl.matcher(check).matches())
				{
					Long longValue = new Long(Long.parseLong(check));
					
					// Bounds are exclusive: 32767 becomes Integer and 2147483647 becomes Long; a
					// value outside the long range makes parseLong throw.
					if (Math.abs(longValue) < Short.MAX_VALUE)
						detected = new Short(longValue.shortValue());
					else if (Math.abs(longValue) < Integer.MAX_VALUE)
						detected = new Integer(longValue.intValue());
					else
						detected = longValue;
				}
				else if (gleitzahl.matcher(check).matches())
				{
					check = check.replace(',', '.');
					String[] parts = check.split("E");
					boolean floating = false;
					
					if (parts.length>1)
					{
						int exp = new Integer(parts[1]).intValue();
						double magnitude = Math.abs(new Double(parts[0]).doubleValue());
					
						// Float is chosen only when exponent and mantissa lie within float range,
						// for example 3.4E38 passes and 3.5E38 becomes Double.
						if ((exp>-45)&&(exp<39)&&(magnitude <= 3.4028235))
							floating =true;
					}
					
					// Eight significant characters, plus one for a decimal point and one for a
					// sign; longer mantissas are kept as Double to avoid losing precision.
					int size = 8;
					
					if(parts[0].contains(".")) size++;
					if(parts[0].matches("[+-].*")) size++;
					
					// Inputs without an exponent never set floating, so they always become Double.
					if (parts[0].length() < size&&floating)
							detected = new Float(Float.parseFloat(check));
					else
						detected= new Double(check);
				}
				else
				{	
					// date
					try
					{
						// Parses the untrimmed value with the default locale format; any text that
						// fails is returned unchanged as a String.
						detected = dateFormat.parse(value);
					}
					catch (Exception e)
					{
						// detect nothing but keep datatype
						detected = value;
					}
				}
			}

			return detected;
	}
}
