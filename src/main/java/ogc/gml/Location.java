/*
 * Holds the coordinates of one GML position or position list as a flat double array, plus the
 * number of values per point. Data comes in through the constructors, which either shift Point3f
 * values by an origin or copy a raw array, or through setData, which parses text, settles the
 * point dimension and, when a CRS name is known, transforms the values with the shared static
 * unifier. The first Location parsed into a document with no origin sets that origin from its
 * first point. The getters turn the array into 2D or 3D points, absolute or relative to an origin,
 * and print writes it back as gml:pos or gml:posList. setDelimiter and setSrsName must run before
 * setData for their settings to affect parsing and transformation.
 */
package ogc.gml;

import igg.ogc.gml.ReferenceSystemUnifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;

/**
 * TODO: documentation needed TODO: perform more tests
 */
public class Location extends Element {
	
	/**
	 * Point i occupies indices i*srsDimension up to i*srsDimension+srsDimension-1; the array stays
	 * null until a constructor or setData fills it.
	 */
	private double[] value;
	
	/**
	 * A value of -1 means the dimension is unknown; setData and setSrsName fill it in, and getSize
	 * assumes 3 values per point while it is below 2.
	 */
	private byte srsDimension = -1;
	/**
	 * Taken from a Compilable parent at construction; after setData transforms the values it is
	 * replaced by the unifier's target code.
	 */
	private String srsName = null;
	/**
	 * Lookup table from adv CRS keys to CRS codes, shared by all instances; initAdvURN loads it
	 * once and setSrsName reads it.
	 */
	private static Properties urn_adv_crs;
	
	/**
	 * Shared by all instances; the first setSrsName call that finds it null creates it from that
	 * call's CRS name, and every later Location reuses it.
	 */
	public static ReferenceSystemUnifier unifier;
	
	/**
	 * Null, or three characters: value delimiter, coordinate delimiter and decimal separator, in
	 * the order setDelimiter stores them.
	 */
	private char[] delimiter;
	
	/**
	 * @param dimension
	 *            the source document dimension
	 */
	protected Location( byte dimension ) {

		// No parent is given, so no srsName can be inherited.
		this( null, dimension );
	}

	public Location( Parent element, byte dimension ) {

		super( element );
		// Runs in every constructor through this chain, so the adv table exists before setSrsName
		// reads it.
		initAdvURN( );
		
		// Only a Compilable parent passes on its CRS name; otherwise srsName stays null.
		if( element instanceof Compilable )
			srsName = ((Compilable) element).getSrsName( );
		
		srsDimension = dimension;
	}

	public Location( Parent element, byte dimension, String data )
		throws Exception {

		// setData runs right after the CRS name is inherited, but no delimiter can be set yet, so
		// the text is split on whitespace only.
		this( element, dimension );
		setData( data );
	}

	public Location( Parent element, Point3f[] points, Point3d origin )
		throws Exception {

		this( element, (byte) 3 );

		// Three doubles per point with the origin added back, so relative points become absolute:
		// point (1,2,3) with origin (100,200,0) gives 101, 202, 3.
		value = new double[points.length * 3];
		float[] point = new float[3];
		double[] oTemp = new double[3];

		// Here the origin must not be null, unlike in the Object[] constructor.
		origin.get( oTemp );
		for( int i = 0; i < points.length; i++ ) {
			points[i].get( point );
			for( int j = 0; j < 3; j++ )
				value[i * 3 + j] = point[j] + oTemp[j];
		}
	}

	public Location( Parent element, Point3f point, Point3d origin )
		throws Exception {

		this( element, (byte) 3 );

		value = new double[3];
		float[] point_t = new float[3];
		double[] oTemp = new double[3];

		origin.get( oTemp );
		point.get( point_t );
		for( int j = 0; j < 3; j++ )
			value[j] = point_t[j] + oTemp[j];
	}

	public Location( Parent element, Object[] points, Point3d origin )
		throws Exception {

		this( element, (byte) 3 );

		// A null array leaves value null, so getSize returns 0.
		if( points == null )
			return;

		value = new double[points.length * 3];
		float[] point_t = new float[3];
		// A null origin leaves the offset at zero.
		double[] oTemp = { 0, 0, 0 };
		if( origin != null )
			origin.get( oTemp );

		for( int i = 0; i < points.length; i++ ) {
			((Point3f) points[i]).get( point_t );
			for( int j = 0; j < 3; j++ )
				value[i * 3 + j] = point_t[j] + oTemp[j];
		}
	}

	public Location( Parent element, double[] coords, byte dimension )
		throws Exception {

		this( element, dimension );

		// A null array leaves value null.
		if( coords == null )
			return;

		// The length must be a multiple of the dimension: 7 values with dimension 3 throw, and a
		// dimension of 0 throws ArithmeticException.
		if( coords.length % dimension != 0 ) {
			throw new Exception(
				"wrong coordinate array length during location creation (" + coords.length + ":" + dimension + ")" );
		}

		value = new double[coords.length];
		// Copying keeps later changes to the caller's array out of this Location.
		System.arraycopy( coords, 0, value, 0, coords.length );
		
	}
	
	private void initAdvURN( ) {
		
		// After the first load the table is non-null, so the file is read only once.
		if( urn_adv_crs == null ) {
			Properties temp = new Properties( );
			
			// Lade Properties aus XML Datei >>
			FileInputStream fis = null;
			// The relative path is resolved against the process working directory.
			File file = new File( "./config/adv/urn.properties.xml" );
			// Without the file the table stays empty, so an adv URN resolves as an unknown key.
			if( !file.exists( ) ) {
				urn_adv_crs = temp;
				return;
			}
			
			try {
				fis = new FileInputStream( file );
				// A read error is only printed and the table is still stored, so loading is never
				// retried.
				temp.loadFromXML( fis );
			}
			catch( FileNotFoundException e ) {
				e.printStackTrace( );
			}
			catch( IOException e ) {
				e.printStackTrace( );
			}
			finally {
				
				// fis is still null when opening failed, so there is nothing to close.
				if( fis != null )
					try {
						fis.close( );
					}
					catch( IOException e ) {
						e.printStackTrace( );
					}
			}
			// << Lade Properties aus XML Datei
			
			urn_adv_crs = temp;
		}
	}
	
	public void setData( String data )
		throws Exception {

		// By default any run of whitespace separates values.
		String delimiterRegex = "[ \n\r\t]+";
		char decSource = '.';
		char decTarget = '.';
		
		if( this.delimiter != null ) {
			// The two delimiters are added to the character class, and the decimal separator is
			// later swapped for '.'; with ';', '|' and ',' the text "1,5;2,5" splits into "1,5"
			// and "2,5" and parses as 1.5 and 2.5.
			delimiterRegex = "[" + delimiter[0] + delimiter[1] + " \n\r\t]+";
			decTarget = delimiter[2];
		}
		
		// Trimming first stops leading whitespace from producing an empty first token that would
		// fail to parse.
		String tempString = data.trim( );

		String[] tempTok = tempString.split( delimiterRegex );

		int len = tempTok.length;
		
		// An unknown dimension is taken from the CRS when both a name and a unifier exist;
		// otherwise 3 is assumed.
		if( this.srsDimension < 2 ) {
			if( this.srsName != null && Location.unifier != null )
				// Erzwinge Lesen der Koordinaten
				this.srsDimension = (byte)Location.unifier.getSourceDimension( this.srsName );
			else
				this.srsDimension = (byte) 3;
		}
		
		boolean matchPref = false;
		// When the token count does not fit the dimension, the CRS dimension is tried again, then
		// a guess: 9 tokens become 3D and 8 become 2D, but 12 fit both and 7 fit neither, so both
		// throw.
		if( len % srsDimension != 0 ) {

			if( this.srsName != null && Location.unifier != null )
				this.srsDimension = (byte)Location.unifier.getSourceDimension( this.srsName );
			
			if( len % this.srsDimension != 0 ) {

				// Korrektur bei firemden Daten
				if( len % 3 == 0 && len % 2 != 0 ) {
					this.srsDimension = 3;
					// matchPref marks a guessed dimension, which later rules out the branch that
					// transforms only x and y.
					matchPref = true;
				}
				else if( len % 3 != 0 && len % 2 == 0 ) {
					this.srsDimension = 2;
					matchPref = true;
				}
				else {
					System.out.println( data + ":" + len + ":" + srsDimension );
					System.out.flush( );
					throw new Exception( "(" + srsDimension
						+ ") Invalid coordinate string detected ! :: \n" + tempTok );
				}
			}
		}

		// On a NumberFormatException the loop stops and an exception is thrown, so no partly
		// parsed coordinates are used.
		value = new double[len];

		int counter = 0;
		/**
		 * In manchen Fällen werden solche Koordinatenstring angetroffen: [ 3]
		 * -217.164 775.110 0.000 [ 3] -249.218 733.282 0.000 [ 3] -209.250
		 * 665.543 0.000 [ 3] -193.976 651.082 0.000 [ 3] -137.426 650,227
		 * 0.000 [ 3] -111.032 674.519 0.000 [ 3] 3,860 733.427 0.000 [ 3]
		 * -128.465 802.915 0.000 Derartige Ausdrücke müssen vor dem Parsen
		 * verworfen werden
		 */

		try {
			// The configured decimal separator is replaced by '.'; with the default both are '.',
			// so tokens pass through unchanged.
			for( String tok : tempTok ) {
				/**
				 * Behandlung von Koordinaten in denen der Dezimalpunkt als
				 * Komma abgebildet ist. Existieren Koordinaten bei denen der
				 * Dezimalpunkt als Punkt abgebildet ist wird dieser Algorithmus
				 * versagen TODO: prüfen
				 */
				value[counter++] = Double.parseDouble( tok.trim( ).replace( decTarget, decSource ) );
			}
		}
		catch( NumberFormatException nfe ) {

			System.out.println( data );
			System.out.println( tempTok );
			throw new Exception( "Invalid coordinate value detected ! :: \n" + data, nfe );
		}

		// Without a CRS the values stay untransformed, and the first Location parsed sets the
		// document origin: "10 20" gives origin (10,20,0).
		if( this.srsName == null )
		{
			if( ((NodeElement) super.getParentElement( )).getDocument( ).getOrigin( ) == null ) {
				if( this.value.length < 3 )
					((NodeElement) super.getParentElement( )).getDocument( ).setOrigin(
						new Point3d( value[0], value[1], 0 ) );
				else
					((NodeElement) super.getParentElement( )).getDocument( ).setOrigin(
						new Point3d( value[0], value[1], value[2] ) );
			}
			return;
		}
		
		// Without a unifier the values stay as parsed and srsName keeps its input form.
		if( Location.unifier != null ) {
			// When the data has more values per point than the target and the dimension was not
			// guessed, only x and y are transformed: with two 3D points and a 2D target, four
			// values go to the unifier and z stays untouched.
			if( this.srsDimension > Location.unifier.getDimension( ) && !matchPref && Location.unifier.getDimension( ) > 0 ) {
				//	Berücksichtigung des Falles, dass eine srsName angegeben ist,
				// der Daten jedoch in einer vereinfachte Form der Koordinaten
				// vorliegen
				
				// srsName muß ebenfalls und eindimensional sein
				int size = this.value.length / this.srsDimension;
				
				int dim = Location.unifier.getDimension( );
				double tmp[] = new double[size * dim];

				// Lesen der Koordinaten
				for( int i = 0; i < size; i++ ) {
					
					tmp[dim * i] = this.value[i * this.srsDimension];
					tmp[dim * i + 1] = this.value[i * this.srsDimension + 1];
				}
				
				//	Transformieren der Koordinaten
				tmp = Location.unifier.getUnifiedCoordinates( this.srsName, tmp );
			
				// Zurückschreiben der Koordinaten
				for( int i = 0; i < size; i++ ) {

					this.value[i * this.srsDimension] = tmp[dim * i];
					this.value[i * this.srsDimension + 1] = tmp[dim * i + 1];
				}
				
			}
			else
			/*
			 * Nachfolgend ist noch die Behandlung anzupassen, daß nur
			 * zweidimensionale Daten abgelegt werden
			 */
			if( Location.unifier.getDimension( ) < Location.unifier.getSourceDimension( this.srsName ) )
		    {
				// Berücksichtigung des Falles, dass eine srsName angegeben ist,
				// der Daten jedoch nicht in einer vereinfachte Form der
				// Koordinaten vorliegen
				
				// srsName muß ebenfalls zwei- bis dreidimensional sein
				int size = this.value.length / this.srsDimension;
				
				int dim = Location.unifier.getSourceDimension( this.srsName );
				double tmp[] = new double[size * dim];
				
				// Lesen der Koordinaten
				for( int i = 0; i < size; i++ ) {
					
					for( int j = 0; j < dim; j++ ) {
						
						tmp[i * dim + j] = this.value[i * this.srsDimension + j]; 
					}
				}
				
				//	Transformieren der Koordinaten
				this.value = Location.unifier.getUnifiedCoordinates( this.srsName, this.value );
		    }
			else
			if( Location.unifier.getDimension( ) > Location.unifier.getSourceDimension( this.srsName ) ) {
				// Berücksichtigung des Falles, dass Koordinaten mit niedrigerer
				// Dimension vorliegen, als das Koordinatensystem
				// zweidimensionale Koordinaten interpretiert werden
				
				// srsName muß ebenfalls zwei- bis dreidimensional sein
				int size = this.value.length / this.srsDimension;
				
				if( size < 0 )
				// Mixtum compositum wenn ein Koordinatensystem mit nur zwei Dimensionen angeben wird aber trotzdem im dreidimensionalen gearbeitet wird
					size = this.value.length / 3;
				
				int dim = Location.unifier.getDimension( );
				double tmp[] = new double[size * dim];

				// Lesen der Koordinaten
				for( int i = 0; i < size; i++ ) {
					
					for( int j = 0; j < this.srsDimension; j++ ) {
						
						tmp[i * dim + j] = this.value[i * this.srsDimension + j]; 
					}
				}
				
				//	Transformieren der Koordinaten
				this.value = Location.unifier.getUnifiedCoordinates( "urn:ogc:def:crs," + "crs:" + this.srsName + ",crs:EPSG:5203", tmp );
		    }
			else {
				
				// Equal dimensions: the whole array is transformed in place of the old one.
				this.value = Location.unifier.getUnifiedCoordinates( this.srsName, this.value );
			}
			
			// The Location now carries the target code, which print writes as srsName.
			this.srsName = Location.unifier.getEpsgCode( );
			
			// richtige ich vorgriffig die Dimension
			if( Location.unifier.getDimension( ) > 0 && this.srsDimension < Location.unifier.getDimension( ) )
				this.srsDimension = (byte)Location.unifier.getDimension( );
			
			// The same first-point origin rule as in the path without a CRS, now using the
			// transformed values.
			if( ((NodeElement) super.getParentElement( )).getDocument( ).getOrigin( ) == null ) {

				if( this.value.length < 3 )
					((NodeElement) super.getParentElement( )).getDocument( ).setOrigin( new Point3d( value[0], value[1], 0) );
				else
					((NodeElement) super.getParentElement( )).getDocument( ).setOrigin( new Point3d( value[0], value[1], value[2] ) );
			}
		}
	}

	public byte getDimension( ) {

		return srsDimension;
	}

	public void setDimension( byte dimension )
		throws Exception {

		// Only values below 2 are rejected; there is no upper limit.
		if( dimension < 2 )
			throw new Exception( "dimension have to be > 1 !" );

		this.srsDimension = dimension;
	}

	/**
	 * Returns x and y relative to the origin as floats; subtracting in double first keeps
	 * precision, so (1000.5, 2000.25) with origin (1000,2000) gives (0.5, 0.25). The origin must
	 * not be null.
	 */
	public Point2f[] getPoints2f( Point2d origin ) {

		int length = getSize( );

		float[] point_t = new float[2];
		double[] oTemp = new double[2];

		origin.get( oTemp );

		Point2f[] result = new Point2f[length];

		for( int i = 0; i < length; i++ ) {
			for( int j = 0; j < 2; j++ ) {
				if( j < srsDimension )
					point_t[j] = (float) (value[i * srsDimension + j] - oTemp[j]);
				else
					point_t[j] = (float) -oTemp[j];
			}
			result[i] = new Point2f( point_t );
		}

		return result;
	}
	
	/**
	 * Returns absolute x and y, with 0 for any coordinate the data lacks.
	 */
	public Point2d[] getPoints2d( ) {

		int length = getSize( );

		double[] point_t = new double[2];

		Point2d[] result = new Point2d[length];

		for( int i = 0; i < length; i++ ) {
			for( int j = 0; j < 2; j++ ) {
				if( j < srsDimension )
					point_t[j] = value[i * srsDimension + j];
				else
					point_t[j] = 0;
			}
			result[i] = new Point2d( point_t );
		}

		return result;
	}

	public Point3f[] getPoints3f( Point3d origin ) {

		// With no data there is nothing to convert, so null is returned.
		if( this.value == null )
			return null;
		
		// With no origin anywhere, the first point becomes the document origin and is also used
		// for this call.
		if( origin == null && ((NodeElement) super.getParentElement( )).getDocument( ).getOrigin( ) == null ) {

			System.out.println( "Location.getPoints3f( Point3d origin)->.setOrigin( )" );
			
			if( this.srsDimension < 3 )
				((NodeElement) super.getParentElement( )).getDocument( ).setOrigin( origin = new Point3d( value[0], value[1], 0 ) );
			else
				((NodeElement) super.getParentElement( )).getDocument( ).setOrigin( origin = new Point3d( value[0], value[1], value[2] ) );
		}
		
		// A null argument falls back to the document origin.
		if( origin == null )
			origin = ((NodeElement) super.getParentElement( )).getDocument( ).getOrigin( );
		
		int length = getSize( );

		float[] point_t = new float[3];
		double[] oTemp = new double[3];

		// Without an origin argument the document origin is used here.
		origin.get( oTemp );

		Point3f[] result = null;
		ArrayList<Point3f> tmpPoints = new ArrayList<Point3f>( );

		boolean isDiscard = false;
		for( int i = 0; i < length; i++ ) {
			isDiscard = false;
			
			// Punkte zu weit vom Ursprung entfernt werden verworfen
			for( int j = 0; j < 3; j++ ) {

				// A point is dropped when any of its coordinates is more than the threshold away
				// from the origin.
				isDiscard |= reportDistanceWarning( origin, i * srsDimension );
				
				if( j < srsDimension )
					point_t[j] = (float) (value[i * srsDimension + j] - oTemp[j]);
				else
					point_t[j] = (float) - oTemp[j];
			}
			
			// Dropped points are left out, so the result can be shorter than getSize.
			if( !isDiscard )
				tmpPoints.add( new Point3f( point_t ) );
		}

		// When every point is dropped, null is returned, not an empty array.
		if( tmpPoints.size( ) > 0 ) {
			
			result = new Point3f[tmpPoints.size( )];
			tmpPoints.toArray( result );
		}
		
		return result;
	}

	/**
	 * Überprüfung, ob extreme Abstände vom Ursprung aufkommen.
	 * @param origin
	 * @param pIndex
	 * @return true, wenn mindestens eine Koordinate die Schwelle überschreitet
	 */
	private boolean reportDistanceWarning( Point3d origin, int pIndex ) {

		//Schwelle als Distanz im Sinne des OGC
		final double THRESHOLD = 9999999.0;
		// Index 0 flags any axis; indices 1 to 3 flag x, y and z.
		boolean result[] = new boolean[4];
		// With origin.x 0, an x of 12,000,000 exceeds 9,999,999 and is flagged.
		if( Math.abs( origin.x - this.value[pIndex] ) > THRESHOLD )
			result[0] = result[1] = true;
		
		if( srsDimension > 1 && Math.abs( origin.y - this.value[pIndex+1] ) > THRESHOLD )
			result[0] = result[2] = true;
		
		if( srsDimension > 2 && Math.abs( origin.z - this.value[pIndex+2] ) > THRESHOLD )
			result[0] = result[3] = true;
		
		if( result[0] ) {
			
			// The parent must be a Gml for this cast whenever a warning is printed.
			System.out.println( ">>>><<<<" + ((Gml)super.getParentElement( )).getXMLLine( ) );
			if( result[1] )
				System.out.println( "too large X value [" + String.format( "%1$ .3f", this.value[pIndex + 0]  ).replaceAll( ",", "." )   + "] detected! [" + this.srsName + "] " + origin.x );
			if( result[2] )
				System.out.println( "too large Y value [" + String.format( "%1$ .3f", this.value[pIndex + 1]  ).replaceAll( ",", "." )   + "] detected! [" + this.srsName + "] " + origin.y );
			if( result[3] )
				System.out.println( "too large Z value [" + String.format( "%1$ .3f", this.value[pIndex + 2]  ).replaceAll( ",", "." )   + "] detected! [" + this.srsName + "] " + origin.z );
			System.out.println( ">>>><<<<" );
		}
		return result[0];
	}

	/**
	 * Returns absolute 3D points, with z set to 0 when the data has only two values per point.
	 */
	public Point3d[] getPoints3d( ) {

		int length = getSize( );

		double[] point_t = new double[3];

		Point3d[] result = new Point3d[length];

		for( int i = 0; i < length; i++ ) {
			for( int j = 0; j < 3; j++ ) {
				if( j < srsDimension )
					point_t[j] = value[i * srsDimension + j];
				else
					point_t[j] = 0;
			}
			result[i] = new Point3d( point_t );
		}

		return result;
	}

	/**
	 * Returns the number of points, e.g. 9 values at dimension 3 give 3.
	 */
	public int getSize( ) {

		if( value == null )
			return 0;

		if( this.srsDimension < 2 )
			return value.length / 3;
		
		return value.length / srsDimension;
	}

	public double[] getData( ) {

		// The clone keeps callers from changing the internal array; a null array throws
		// NullPointerException.
		return value.clone( );
	}

	/**
	 * Schreibt die Koordinaten als gml:pos bzw. gml:posList.
	 * 
	 * @param pre
	 * @param key
	 * @param data
	 * @param post
	 */
	@Override
	public void print( StringBuffer pre, char key, PrintWriter data, StringBuffer post ) {

		int length;
		
		if( value == null )
			length = 0;
		else
			length = value.length;

		// More than one point is written as posList; one point or an empty array as pos. For
		// example, 6 values at dimension 3 give posList and 3 values give pos.
		if( (length/srsDimension) > 1 ) {

			data.print( pre + "<gml:posList srsDimension=\"" + srsDimension + "\"" );
			if( srsName != null )
				data.print( " srsName=\"" + srsName + "\"" );
			data.print( ">" );

			for( int i = 0; i < length; i++ ) {
				// Each value is written in Double.toString form, followed by a space.
				data.print( value[i] + " " );
			}
			data.print( "</gml:posList>" + post );
		}
		else {

			data.print( pre + "<gml:pos srsDimension=\"" + srsDimension + "\"" );
			if( srsName != null )
				data.print( " srsName=\"" + srsName + "\"" );
			data.print( ">" );

			for( int i = 0; i < length; i++ ) {
				data.print( value[i] + " " );
			}
			data.print( "</gml:pos>" + post );
		}
	}

	public String getSrsName( ) {

		return srsName;
	}

	public void setSrsName( String srsName ) {

		if( srsName != null ) {
			// A name shorter than four characters after trimming clears srsName and returns before
			// the unifier or the dimension are touched.
			if( srsName.trim( ).length( ) < 4 ) {
				this.srsName = null;
				return;
			}
		}
		
		// adv URNs are split on '*' into one key or two; with more parts the name is kept
		// unchanged.
		if( srsName != null && srsName.startsWith( "urn:adv:crs" ) ) {
			
			String[] tokens = srsName.split( "[*]" );
			if( tokens.length == 1 ) {
					// If the key after the prefix is not in the table and has an '_' after its
					// first character, it is cut to start at the last '_': "crs_0" becomes "_0".
					tokens[0] = tokens[0].replaceFirst( "urn:adv:crs:", "" );
					
					// Behandlung von
					//  <gml:position srsName="urn:adv:crs_0">
					//		<gml:pos srsDimension="3">4.63 3.1 0.5</gml:pos>
					//	</gml:position>
					// auch wenn <srsHeader><srsList><srs id="crs_0" /></srsList></srsHeader> nicht definiert
					if( Location.urn_adv_crs.getProperty( tokens[0] ) == null ) {
						if( tokens[0].indexOf('_') > 0 )
							tokens[0] = tokens[0].substring( tokens[0].lastIndexOf('_' ) );
					}
					
					// A key missing from the table makes the name end in "crs:null".
					srsName = "urn:ogc:def:";
					srsName += "crs:" + Location.urn_adv_crs.getProperty( tokens[0] );
			}
			else
			if( tokens.length == 2 ) {
				tokens[0] = tokens[0].replaceFirst( "urn:adv:crs:", "" );
				if( Location.urn_adv_crs.getProperty( tokens[0] ) == null ) {
					if( tokens[0].indexOf('_') > 0 )
						tokens[0] = tokens[0].substring( tokens[0].lastIndexOf('_' ) );
				}
				
				tokens[1] = tokens[1].replaceFirst( "urn:adv:crs:", "" );
				
				srsName = "urn:ogc:def:crs";
				srsName += ",crs:" + Location.urn_adv_crs.getProperty( tokens[0] );
				srsName += ",crs:" + Location.urn_adv_crs.getProperty( tokens[1] );
			}
		}
		
		this.srsName = srsName;
		
		// Creation failures are only printed, leaving the unifier null so a later call tries
		// again.
		if( Location.unifier == null ) {
			try {
				Location.unifier = new ReferenceSystemUnifier( this.srsName );
			}
			catch( NoSuchAuthorityCodeException e ) {
				e.printStackTrace( );
			}
			catch( FactoryException e ) {
				e.printStackTrace( );
			}
		}
		
		// A negative dimension is only filled from the CRS here, when the unifier could be made.
		if( this.srsDimension < 0 && Location.unifier != null )
			this.srsDimension = (byte)Location.unifier.getSourceDimension( this.srsName );
	}
	
	/**
	 * Must be called before setData to take effect; the first two characters go into a regex
	 * character class.
	 */
	public void setDelimiter( char valueDelimiter, char cordDelimiter, char decimalSeparator ) {
		
		this.delimiter = new char[3];
		this.delimiter[0] = valueDelimiter;
		this.delimiter[1] = cordDelimiter;
		this.delimiter[2] = decimalSeparator;
		
	}
}
