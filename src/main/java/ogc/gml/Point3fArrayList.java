package ogc.gml;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;

import javax.vecmath.Point3f;

/**
 * This class implements a dynamic collection of data like {@link java.util.ArrayList} 
 * which contains {@link Point3f} objects. It contains a lot of specific functions 
 * for handling {@link Point3f} lists.
 * 
 * @see java.util.AbstractList
 */
public class Point3fArrayList extends AbstractList<Point3f> implements Cloneable, Serializable {
  
	private static final long serialVersionUID = -3357527632583305698L;
	
	/**
	 * The array length is always the element count; there is no spare capacity, so every add
	 * reallocates and null means an empty list.
	 */
	private Point3f[] points;

  // Support modification IDs.
  private int MOD = 0;
  private final static short MOD_LIST_CREATE = 0;
  private final static short MOD_LIST_EXTEND = 1;
  private final static short MOD_LIST_TRIM = 2;
  private final static short MOD_LIST_CHANGE = 3;
  private final static short MOD_LISTITERATOR_CREATE = 4;
  private final static short MOD_LISTITERATOR_EXTEND = 5;
  private final static short MOD_LISTITERATOR_REMOVE = 6;
  private final static short MOD_LISTITERATOR_SET = 9;
  private final static short MOD_LISTITERATOR_NEXT = 7;
  private final static short MOD_LISTITERATOR_LAST = 8;
  
  /**
   * Iteration reads the backing array live on every call, so list changes made during iteration
   * are seen at once and never raise ConcurrentModificationException.
   */
  private class PALIterator implements ListIterator<Point3f> {
    /**
     * Starts at -1 so the first next() pre-increments to index 0.
     */
    private int position = -1;

    public PALIterator() {
      MOD = MOD_LISTITERATOR_CREATE;
    }
    
    public boolean hasNext() {
      // Every list mutation sets MOD below MOD_LISTITERATOR_CREATE, so any change made after this
      // iterator was created makes all its methods throw here.
      if( MOD < MOD_LISTITERATOR_CREATE ) {
        throw new IllegalStateException( getClass().getName()+".remove( )" );
      }
      if( Point3fArrayList.this.points == null || Point3fArrayList.this.points.length <= position+1 ) {
        return false;
      }
      else {
        return true;
      }
    }

    public Point3f next() {
      if( MOD < MOD_LISTITERATOR_CREATE ) {
        throw new IllegalStateException( getClass().getName()+".remove( )" );
      }
      // This bound is one short: at the end next() indexes past the array and throws
      // ArrayIndexOutOfBoundsException rather than returning null, so callers must check hasNext()
      // first.
      if( Point3fArrayList.this.points == null || Point3fArrayList.this.points.length <= position ) {
        return null;
      }
      else {
        MOD = MOD_LISTITERATOR_NEXT;
        return Point3fArrayList.this.points[ ++position ];
      }
    }

    public boolean hasPrevious() {
      if( MOD < MOD_LISTITERATOR_CREATE ) {
        throw new IllegalStateException( getClass().getName()+".remove( )" );
      }
      if( Point3fArrayList.this.points == null || position < 0 ) {
        return false;
      }
      else {
        return true;
      }
    }

    public Point3f previous() {
      if( MOD < MOD_LISTITERATOR_CREATE ) {
        throw new IllegalStateException( getClass().getName()+".remove( )" );
      }
      // Index 0 is never returned here, because position must be at least 1 before the
      // pre-decrement.
      if( Point3fArrayList.this.points == null || position < 1 ) {
        return null;
      }
      else {
        MOD = MOD_LISTITERATOR_LAST;
        return Point3fArrayList.this.points[ --position ];
      }
    }

    public int nextIndex() {
      if( MOD < MOD_LISTITERATOR_CREATE ) {
        throw new IllegalStateException( getClass().getName()+".remove( )" );
      }
      // This returns the index of the last element returned, not the next one; with a fresh
      // iterator it is -1.
      return position;
    }

    public int previousIndex() {
      if( MOD < MOD_LISTITERATOR_CREATE ) {
        throw new IllegalStateException( getClass().getName()+".remove( )" );
      }
      return position - 1;
    }
    
    /**
     * Removes the element at the current position and steps the iterator 
     * back by one.
     */
    public void remove() throws IllegalStateException {
      if( MOD < MOD_LISTITERATOR_CREATE ) {
        throw new IllegalStateException( getClass().getName()+".remove( )" );
      }
      // The list's remove(int) sets MOD to MOD_LIST_CHANGE, and the assignment below restores an
      // iterator value so this iterator stays usable.
      Point3fArrayList.this.remove( position );
      position--;
      // Clamped so that removing at index 0 leaves the iterator before the first element.
      if( position < -1 ) {
        position = -1;
      }
      MOD = MOD_LISTITERATOR_REMOVE;
    }
    
    public void set( Point3f point ) {
      if( MOD < MOD_LISTITERATOR_CREATE ) {
        throw new IllegalStateException( getClass().getName()+".set( Object)" );
      }
      // setPoint rejects null and any position outside the array, so set() before the first next()
      // throws.
      Point3fArrayList.this.setPoint( position, point );
      MOD = MOD_LISTITERATOR_SET;
    }
    
    public void add( Point3f point ) {
      if( MOD < MOD_LISTITERATOR_CREATE ) {
        throw new IllegalStateException( getClass().getName()+".add( Object)" );
      }
      // The point is appended at the end of the list, not at the iterator position, and the
      // position does not move.
      Point3fArrayList.this.addPoint3f( point );
      MOD = MOD_LISTITERATOR_EXTEND;
    }
  }
  
  /**
   * Create a new {@link Point3f} list.
   */
  public Point3fArrayList() {}
  
  /**
   * Create a new {@link Point3f} list and fill it with an array.
   * @param array Objects to be stored in the new list
   */
  private Point3fArrayList( Point3f[] array ) {
    this();
    // The array is adopted, not copied; getSubList passes a fresh array, so it has no other owner.
    points = array;
    MOD = MOD_LIST_EXTEND;
  }
  
  /**
   * Create a new {@link Point3f} list and add objects from an existing 
   * {@link Collection}.
   * @param collection Objects to be stored in the new list.
   */
  public Point3fArrayList( Collection<Point3f> collection ) {
    this();
    insertObjects( 0, collection );
  }
  
  /**
   * Add a new object to the {@link Point3f} list.
   * @param point {@link Point3f} to add
   */
  public void addPoint3f( Point3f point ) {
    // Each append grows the array by exactly one slot, so a series of n appends costs O(n^2) in
    // copying.
    MOD = MOD_LIST_EXTEND;
    if( points == null ) {
      ensureCapacity( 1 );
    }
    else {
      ensureCapacity( points.length + 1 );
    }
    // ensureCapacity grew the array by one, and the new last slot is the appended position.
    points[ points.length - 1 ] = point;
  }
  
  /**
   * Add a new object to the {@link Point3f} list.
   * @param point {@link Point3f} to add
   */
	public boolean add( Point3f point ) {
		MOD = MOD_LIST_EXTEND;
		if( points == null ) {
			ensureCapacity( 1 );
		}
		else {
			ensureCapacity( points.length + 1 );
		}
		points[ points.length - 1 ] = point;
		return true;
	}
  
  /**
   * Append all objects at end of an existing {@link Point3f} list from a 
   * {@link Collection}.
   * @param collection Objects to append to the existing list.
   */
  public void addPoints3f( Collection<Point3f> collection ) {
    MOD = MOD_LIST_EXTEND;
    if( collection == null || collection.isEmpty( ) ) {
      return;
    }
    int size;
    if( points == null ) {
      size = 0;
      ensureCapacity( collection.size( ) );
    }
    else {
      size = points.length;
      // ensureCapacity can grow the array to the exact total, so writing from the old length
      // onward fills exactly the new slots.
      ensureCapacity( size + collection.size( ) );
    }
    Iterator<Point3f> iter = collection.iterator( );
    while( iter.hasNext( ) ) {
      // If the collection yields fewer elements than size() reported, the trailing slots stay
      // null.
      points[ size++ ] = iter.next( );
    }
  }
  
  /**
   * Add a new objects to the {@link Point3f} list in a given position. You can 
   * only add objects at the end of the existing list or at random positions of 
   * the filled list. Negative positions or positions beyond the end are 
   * rejected with an exception.
   * @param index Position to add the new object
   * @param point {@link Point3f} to add
   * @return Final object position
   */
  public int insertObject( int index, Point3f point ) throws ArrayIndexOutOfBoundsException {
    MOD = MOD_LIST_EXTEND;
    int size;
    if( points == null ) {
      size = 0;
    }
    else {
      size = points.length;
    }
    
    // index == size is allowed and appends at the end.
    if( index < 0 || index > size ) {
      throw new ArrayIndexOutOfBoundsException( getClass().getName( ) +
          "insertObject( " + index + ", Collection)" );
    }
    else {
      MOD = MOD_LIST_EXTEND;
      ensureCapacity( size + 1 );
      // The array is now size + 1 long, so shifting from the last slot down to index + 1 opens the
      // gap at index.
      for( int i = points.length - 1; i > index ; i-- ) {
        points[ i ] = points[ i - 1 ];
      }
      points[ index ] = point;
    }
    return index;
  }
  
  /**
   * Add new objects to the {@link Point3f} list in a given position. You can 
   * only add objects at the end of the existing list or at random positions of 
   * the filled list. Negative positions or positions beyond the end are 
   * rejected with an exception.
   * @param index Position to pre-add new objects
   * @param collection Objects to add
   * @return Position of the array at which the objects are added; is 
   * equivalent to {@code index}
   */
  public int insertObjects( int index, Collection<Point3f> collection ) 
    throws ArrayIndexOutOfBoundsException {
    
    int colSize = collection.size( );
    int size;
    if( points != null ) {
      size = points.length;
    }
    else {
      size = 0;
    }
    
    if( index < 0 || index > size ) {
      throw new ArrayIndexOutOfBoundsException( getClass().getName( ) +
          "insertObject( " + index + ", Collection)" );
    }
    else {
      MOD = MOD_LIST_EXTEND;
      ensureCapacity( size + colSize );
      // Elements are shifted from the top down so no source slot is overwritten before it is
      // moved; for example, size 3, index 1 and colSize 2 move slot 2 to 4 and then slot 1 to 3.
      for( int i = size - 1; i >= index ; i-- ) {
        points[ i + colSize ] = points[ i ];
      }
      Iterator<Point3f> iter = collection.iterator( );
      // colSize is read once before the loop, so the collection must not change size while this
      // runs.
      for( int i = index; i < index + colSize ; i++ ) {
        points[ i ] = iter.next( );
      }
    }
    return index;
  }
  
  /**
   * Change an existing object in the {@link Point3f} list to a new one. You can 
   * only change objects which are available on an existing position in the 
   * existing list. It rejects setting of 'null' as a new value and changing in 
   * a position, where no object exists.
   * @param index Position to change the existing object
   * @param point {@link Point3f} to set on the existing position
   * @return Replaced object
   */
  public Point3f setPoint( int index, Point3f point ) throws ArrayIndexOutOfBoundsException, 
    NullPointerException {
    // A null point is reported with ArrayIndexOutOfBoundsException, not NullPointerException.
    if( point == null ) {
      throw new ArrayIndexOutOfBoundsException( getClass().getName( ) +
          "setObject( " + index + ", Object)" );
    }
    int size;
    if( points != null ) {
      size = points.length;
    }
    else {
      size = 0;
    }
    if( index < 0 || index >= size ) {
      throw new ArrayIndexOutOfBoundsException( getClass().getName( ) +
          "setObject( " + index + ", Object)" );
    }
    else {
      MOD = MOD_LIST_CHANGE;
      Point3f old = points[ index ];
      points[ index ] = point;
      return old;
    }
  }
  
  /**
   * Returns the object with the given position as an {@link Object}. The 
   * position is tested to be valid and positive up to the last {@link Point3f} 
   * object position in the list.
   * @param index Position of the object to return
   * @return Object from the given position
   */
  public Object getObject( int index ) throws ArrayIndexOutOfBoundsException {
    // The list must be non-empty here; on an empty list the null array throws
    // NullPointerException.
    if( index < 0 || index >= points.length ) {
      throw new ArrayIndexOutOfBoundsException( getClass().getName( ) + 
          "getObject( " + index + ")" );
    }
    else {
      return points[ index ];
    }
  }
  
  /**
   * Returns a range of child objects which are part of the current 
   * {@link Point3f} object list as a separate copy to the caller. Changes to 
   * the local copy do not affect the existing list. The list range must exist 
   * exactly.
   * @param start Position of the first object of the range (starts with 0)
   * @param length Amount of objects to copy
   * @return Object range in a new {@link Point3fArrayList} list object
   */
  public Point3fArrayList getSubList( int start, int length ) 
    throws ArrayIndexOutOfBoundsException {
    
    // A negative length is not caught here and fails when the array is allocated.
    if( start < 0 || start + length > points.length ) {
      throw new ArrayIndexOutOfBoundsException( getClass().getName( ) +
          "getSubList( " + start + "," + length + ")" );
    }
    Point3f[] array = new Point3f[ length ];
    System.arraycopy( points, start, array, 0, length );
    return new Point3fArrayList( array );
  }
  
  /**
   * Returns the index of the given object or {@code -1} if it doesn't exist.
   * @param object {@link Point3f} object to find
   * @return Position of the existing object or {@code -1}
   */
  public int getIndexOf( Object object ) {
    if( points == null ) {
      return -1;
    }
    for( int i=0; i<points.length; i++ ) {
      // A null stored element throws NullPointerException here; equals is Point3f's, which
      // compares the coordinates, not the identity.
      if( points[i].equals( object ) ) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Returns the existence of a given object.
   * @param object {@link Point3f} object to test
   * @return {@code true} if the object exists in the list, {@code false} if not
   */
  public boolean contains( Point3f object ) {
    if( points == null ) {
      return false;
    }
    for( int i=0; i<points.length; i++ ) {
      if( points[i].equals( object ) ) {
        return true;
      }
    }
    return false;
  }
  
  public Iterator<Point3f> iterator( ) {
    return new PALIterator( );
  }
  
  public int getSize( ) {
    if( points == null ) {
      return 0;
    }
    else {
      return points.length;
    }
  }
  /**
   * Returns the emptiness of the array.
   * @return {@code true} if the array includes no objects, otherwise {@code false}
   */
  public boolean isEmpty( ) {
    if( points == null || points.length == 0 ) {
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * Increase the capacity of the current array to fit at least the desired 
   * number of objects in the array. Increments which are lower than the current
   * size of the array are not applied and are ignored directly.
   * @param newCapacity Desired capacity of the array
   */
  private void ensureCapacity( int newCapacity ) {
    int size;
    if( points == null ) {
      size = 0;
    }
    else {
      size = points.length;
    }
    if( size >= newCapacity ) {
      return;
    }
    
    // Every growth copies into an array of exactly newCapacity, so the array length stays equal to
    // the element count.
    MOD = MOD_LIST_EXTEND;
    Point3f[] array = new Point3f[ newCapacity ];
    if( size > 0 ) {
      System.arraycopy( points, 0, array, 0, points.length );
    }
    points = array;
  }
  
  /**
   * Removes empty positions from the internal array. This may improve the 
   * performance of tasks which fully iterate through the existing data.
   */
  public void trim( ) {
    
    int nullCount = 0;
    // On an empty list the null array throws NullPointerException.
    for( int i = 0; i<points.length; i++ ) {
      if( points[i] == null ) {
        nullCount++;
      }
    }
    
    MOD = MOD_LIST_TRIM;
    // Removing every element leaves null, the same state as a new empty list.
    if( nullCount == points.length ) {
      points = null;
      return;
    }
    
    Point3f[] array = new Point3f[ points.length - nullCount ];
    nullCount = 0;
    for( int i = 0; i<points.length; i++ ) {
      if( points[i] == null ) {
        nullCount++;
      }
      else {
        // i - nullCount packs the non-null elements to the front in their original order; for
        // example, [a, null, b] becomes [a, b].
        array[i - nullCount ] = points[i];
      }
    }
    points = array;
  }
  
  /**
   * Returns the {@link Point3f} list as a {@link Point3f} array type.
   * @return Array copy of the internal array
   */
  public Point3f[] toArray( ) {
    if( points == null ) {
      return new Point3f[ 0 ];
    }
    Point3f[] result = new Point3f[ points.length ];
    System.arraycopy( points, 0, result, 0, points.length );
    return result;
  }
  
  /**
   * Returns the {@link Point3f} list as an array which satisfies the class of 
   * the provided array for component type. The given array is used to extract 
   * the internal type.<br /><br />
   * The returned array is created in one of two forms:<br />
   * For the well known standard array. if {@code array} is not larger than the 
   * length of the internal array, the data of the internal array is transfered 
   * to {@code array} using 
   * {@code System.arraycopy( Object source, int sourcePosition, Object target, 
   * int targetPosition, int length)} and returned.<br />
   * For the special case of a larger {@code array} object, the data of the 
   * internal array is transfered as above and the array's element after the 
   * last element is given the value {@code null} and the array is returned.
   * @param array Type to return the copied array into
   * @return Copy of the internal array
   */
  public Object[] toArray( Object[] array ) {
    if( points == null ) {
      // When empty, the caller's array is returned, with a null marking the end if it has room.
      if( array.length > 0 ) {
        array[ 0 ] = null;
      }
      return array;
    }
    if( array.length < points.length ) {
      array = (Object[])Array.newInstance( 
          array.getClass( ).getComponentType( ), points.length );
    }
    System.arraycopy( points, 0, array, 0, points.length );
    if( array.length > points.length ) {
      // A single null after the last element marks the end, as the Collection.toArray contract
      // specifies.
      array[ points.length ] = null;
    }
    return array;
  }
  
  /**
   * Gets the object with the given position as an {@link Point3f} object If the
   * position is out of range it is checked up to the last point3f and when 
   * out-of-range an exception is thrown.
   */
  public Point3f get( int index ) throws ArrayIndexOutOfBoundsException {
    return (Point3f)getObject( index );
  }
  
  public void reverseOrder( ) {
    // The middle element of an odd-length array stays in place; on an empty list the null array
    // throws NullPointerException.
    for( int i = 0; i<points.length/2; i++ ) {
      Point3f store = points[ i ];
      points[ i ] = points[ points.length - 1 - i ];
      points[ points.length - 1 - i ] = store;
    }
  }
  
  /**
   * Remove one existing element from the {@link Point3f} list at the given 
   * position.
   * @param index Position of the point3f to remove
   * @return Point3f object which was removed
   */
  public Point3f remove( int index ) throws ArrayIndexOutOfBoundsException {
    if( points == null ) {
      return null;
    }
    if( index < 0 || index >= points.length ) {
      throw new ArrayIndexOutOfBoundsException( getClass().getName()+
          "remove( "+index+")" );
    }
    else {
      MOD = MOD_LIST_CHANGE;
      Point3f old = points[ index ];
      // Removal always allocates a new array one shorter, so the length stays the element count.
      Point3f[] array = new Point3f[ points.length - 1 ];
      System.arraycopy( points, 0, array, 0, index );
      System.arraycopy( points, index + 1, array, index, points.length - index - 1 );
      points = array;
      return old;
    }
  }
  
  /**
   * Removes the specified element from this list, if present. Returns {@code true} 
   * if the element has been successfully removed.<br /><br />
   * This function takes a relatively long calculation time for finding the 
   * index, so you may not want to use it when populating the list with the same 
   * object often, because of the only first element being removed.
   * @param object Object that should be deleted
   * @return {@code false} if the object to delete does not exist or if an error 
   * occurs, {@code true} if the removal is successful
   */
  public boolean remove( Object object ) {
    
    if( points == null ) {
      return false;
    }
    
    int index = getIndexOf( object );
    if( index < 0 ) {
      return false;
    }
    
    remove( index );
    return true;
  }
  
  /**
   * Removes all elements from the {@link Point3f} list which are contained 
   * within the given {@link Collection} object.
   * @param collection Objects which should be removed
   */
  public boolean removeAll( Collection<?> collection ) {
    if( points == null ) {
      return false;
    }
    int size = points.length;
    Iterator<?> iter = collection.iterator( );
    while( iter.hasNext( ) ) {
      // Every match of each collection element is cleared, and the nulls are removed
      // together by trim() afterwards so that indices do not shift during the loop.
      Object object = iter.next( );
      for( int index = 0; index < points.length; index++ ) {
        if( object != null && object.equals( points[ index ] ) ) {
          // Any null already stored in the list is also dropped by trim().
          points[ index ] = null;
        }
      }
    }
    
    MOD = MOD_LIST_CHANGE;
    trim( );
    return points == null ? size > 0 : points.length != size;
  }
  
  /**
   * Removes a range of {@link Point3f} objects between the two defined 
   * positions.
   * @param start Start of the range of values to be removed
   * @param end End of the range of values to be removed
   * @throws ArrayIndexOutOfBoundsException Impossible removing range
   */
  protected void removeRange( int start, int end ) throws ArrayIndexOutOfBoundsException {
    if( points == null ) {
      return;
    }
    // end greater than the length is not caught here and makes the copy below throw.
    if( start < 0 || start > points.length || start > end ) {
      throw new ArrayIndexOutOfBoundsException( getClass().getName( ) + 
          "removeRange( "+start+","+end+")" );
    }
    else {
      // The new length is points.length - (end - start); end is exclusive.
      Point3f[] array = new Point3f[ points.length + start - end ];
      System.arraycopy( points, 0, array, 0, start );
      System.arraycopy( points, end, array, start, points.length - end );
      MOD = MOD_LIST_CHANGE;
      points = array;
    }
  }
  
  public int size( ) {
    return getSize( );
  }
  
  /**
   * Clone the current {@link Point3f} list.
   */
  public Object clone( ) {
    Point3fArrayList clone = null;
    try {
      clone = (Point3fArrayList)super.clone( );
      // The backing array is copied, but the Point3f objects in it are shared with the clone.
      clone.points = points == null ? null : points.clone( );
    }
    catch( CloneNotSupportedException e ) {};
    return clone;
  }
}
