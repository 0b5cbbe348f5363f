package ogc.gml;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Objects;

/**
 * Array List (collection) of Objects.
 *
 * @param <E> Element type
 */
public class ObjectArrayList<E> extends AbstractList<E> implements Cloneable, Serializable {
	private static final long serialVersionUID = -899558655522328069L;
	/**
	 * Holds exactly the elements, with no spare slots, so its length is the size. An empty list
	 * may hold null or a zero-length array, and every reader checks for both.
	 */
	private Object[] objects = null;
	/**
	 * Records the kind of the last change. Iterator methods throw IllegalStateException while it
	 * is below MOD_LISTITERATOR_CREATE (4). Any list operation sets 0 to 3, so an iterator stops
	 * working after a direct change to the list, even one that changes nothing.
	 */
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
	 * Creates an empty ObjectArrayList.
	 */
	public ObjectArrayList() {
		super();
	}
	
	/**
	 * <p>Creates an ObjectArrayList with an initial array of Objects.</p>
	 * <p>Note: This array is directly used in the ObjectArrayList!</p>
	 * @param objects Array of Objects
	 */
	private ObjectArrayList(Object[] objects) {
		this();
		this.objects = objects;
		this.MOD = MOD_LIST_EXTEND;
	}
	
	/**
	 * <p>Creates an ObjectArrayList and sets the collection as content.</p>
	 * @param collection Collection to take as basis for the new ArrayList.
	 */
	public ObjectArrayList(Collection<E> collection) {
		this();
		// Builds the list through insertObjects at index 0, so a null collection fails on its size
		// call.
		insertObjects(0, collection);
	}
	
// ArrayList methods
	/**
	 * <p>Adds the given object to the end of the ObjectArrayList.</p>
	 * @param object Object to add
	 */
	public void addObject(E object) {
		this.MOD = MOD_LIST_EXTEND;
		if(this.objects == null) {
			this.ensureCapacity(1);
		} else {
			this.ensureCapacity(this.objects.length+1);
		}
		this.objects[this.objects.length-1] = object;
	}
	
	/**
	 * <p>Adds the given object to the end of the ObjectArrayList.</p>
	 * <p>Implemented from the Collection interface.</p>
	 * @param object Object to add
	 */
	public boolean add(E object) {
		this.MOD = MOD_LIST_EXTEND;
		if(this.objects == null) {
			this.ensureCapacity(1);
		} else {
			this.ensureCapacity(this.objects.length+1);
		}
		this.objects[this.objects.length-1] = object;
		return true;
	}
	
	/**
	 * <p>Adds the content of the collection to the end of the ObjectArrayList.</p>
	 * @param collection Collection with Objects to add
	 */
	public void addObjects(Collection<E> collection) {
		this.MOD = MOD_LIST_EXTEND;
		// MOD is set even when nothing is added, so this still stops open iterators.
		if(collection == null || collection.isEmpty()) {
			return;
		} else {
			int i = 0;
			if(this.objects == null) {
				ensureCapacity(collection.size());
			} else {
				i = this.objects.length;
				ensureCapacity(i+collection.size());
			}
			for(Iterator<E> iter=collection.iterator(); iter.hasNext(); ) {
				// i starts at the old size, so the collection's elements fill the newly grown tail
				// in iteration order.
				this.objects[i++] = iter.next();
			}
		}
		return;
	}

	/**
	 * <p>Inserts the object at the given index.</p>
	 * @param index Index for the object to insert
	 * @param object Object to insert
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public int insertObject(int index, Object object) throws ArrayIndexOutOfBoundsException {
		this.MOD = MOD_LIST_EXTEND;
		int size;
		if(this.objects == null) {
			size = 0;
		} else {
			size = this.objects.length;
		}
		if(index < 0 || index > size) {
			throw new ArrayIndexOutOfBoundsException(this.getClass().getName()+"insertObject( "+index+", Collection)");
		}
		this.MOD = MOD_LIST_EXTEND;
		ensureCapacity(size+1);
		// The array has already grown by one, so the old last element sits at length-2. For size 3
		// and index 1, the array grows to 4, [2] moves to [3], [1] moves to [2], and then [1] is
		// set.
		for(int i=this.objects.length-2; i >= index; i--) {
			this.objects[i+1] = this.objects[i];
		}
		this.objects[index] = object;
		return index;
	}
	
	/**
	 * <p>Inserts the given objects into the ObjectArrayList starting at the
	 * given index.</p>
	 * @param index Index in the Array that should contain the first object of the Collection
	 * @param collection Collection that contains the objects
	 * @return int Index in the array of the first object of the collection
	 * @throws ArrayIndexOutOfBoundsException The index must be valid!
	 */
	public int insertObjects(int index, Collection<E> collection) throws ArrayIndexOutOfBoundsException {
		Iterator<E> iter;
		// The size is read before any change, so the collection must not change while this runs.
		int colSize = collection.size(), size;
		if(this.objects != null) {
			size = this.objects.length;
		} else {
			size = 0;
		}
		if(index < 0 || index > size) {
			throw new ArrayIndexOutOfBoundsException(this.getClass().getName()+"insertObject( "+index+", Collection)");
		}
		this.MOD = MOD_LIST_EXTEND;
		ensureCapacity(size+colSize);
		iter = collection.iterator();
		// Shifts from the old end backwards so nothing is overwritten. For size 3, index 1 and two
		// new elements, [2] moves to [4] and [1] moves to [3], then [1] and [2] are filled from
		// the collection.
		for(int i=size-1; i >= index; i--) {
			this.objects[i+colSize] = this.objects[i];
		}
		for(int i=index; i < index+colSize; i++) {
			this.objects[i] = iter.next();
		}
		return index;
	}
	
	/**
	 * <p>Sets the object at the given index and returns the object that
	 * previously was there.</p>
	 * @param index Index of the object to replace
	 * @param object Object that should be set
	 * @return Object that was previously at the index
	 */
	public E setObject(int index, E object) throws ArrayIndexOutOfBoundsException, NullPointerException {
		// A null element is rejected here with ArrayIndexOutOfBoundsException, not
		// NullPointerException. Iterator set goes through this check too.
		if(object == null) {
			throw new ArrayIndexOutOfBoundsException(this.getClass().getName()+"setObject( "+index+", Object)");
		}
		int size;
		if(this.objects != null) {
			size = this.objects.length;
		} else {
			size = 0;
		}
		if(index < 0 || index >= size) {
			throw new ArrayIndexOutOfBoundsException(this.getClass().getName()+"setObject( "+index+", Object)");
		}
		this.MOD = MOD_LIST_CHANGE;
		Object old = this.objects[index];
		this.objects[index] = object;
		return (E) old;
	}
	
	/**
	 * <p>Returns the object at the given index.</p>
	 * @param index Index of the object to return
	 * @return Object at the given index
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public Object getObject(int index) throws ArrayIndexOutOfBoundsException {
		if(index < 0 || index >= this.objects.length) {
			throw new ArrayIndexOutOfBoundsException(this.getClass().getName()+"getObject( "+index+")");
		}
		return this.objects[index];
	}
	
	/**
	 * <p>Returns a subList of the ObjectArrayList. If the start or end are outside
	 * the range or negative, an ArrayIndexOutOfBoundsException is thrown.</p>
	 * @param start
	 * @param length
	 * @return ObjectArrayList
	 * @throws ArrayIndexOutOfBoundsException When start or length are outside valid range
	 */
	public ObjectArrayList<E> getSubList(int start, int length) throws ArrayIndexOutOfBoundsException {
		if(start < 0 || start+length > this.objects.length) {
			throw new ArrayIndexOutOfBoundsException(this.getClass().getName()+"getSubList( "+start+","+length+")");
		}
		// The copy makes the sublist independent, so changes to it do not reach this list.
		Object[] array = new Object[length];
		System.arraycopy(this.objects, start, array, 0, length);
		return new ObjectArrayList<E>(array);
	}
	
	/**
	 * <p>Gets the index of the object in the ObjectArrayList.</p>
	 * @param object Object to check for
	 * @return int Index in the array, -1 if not in array
	 */
	public int getIndexOf(Object object) {
		if(this.objects == null) {
			return -1;
		}
		for(int i=0; i < this.objects.length; i++) {
			// equals is called on the stored element, with the argument passed in; a stored null
			// matches only null.
			if(Objects.equals(this.objects[i], object)) {
				return i;
			}
		}
		return -1;
	}
		
	/**
	 * <p>Returns whethre the ObjectArrayList contains the given object.</p>
	 * @param object Object to check for
	 * @return boolean Whether the object is in the array
	 * @see Collection#contains
	 */
	public boolean contains(Object object) {
		if(this.objects == null) {
			return false;
		}
		for(int i=0; i < this.objects.length; i++) {
			if(Objects.equals(this.objects[i], object)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * <p>Returns an Iterator over the ObjectArrayList.</p>
	 * @return Iterator over the ObjectArrayList
	 */
	public Iterator<E> iterator() {
		return new OALIterator();
	}
	
	/**
	 * <p>Returns the size of the Array list.</p>
	 * @return Size of the array
	 */
	public int getSize() {
		if(this.objects == null) {
			return 0;
		}
		return this.objects.length;
	}
	
	/**
	 * <p>Returns whether the ArrayList has elements.</p>
	 * @return boolean
	 */
	public boolean isEmpty() {
		if(this.objects != null && this.objects.length != 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * <p>Ensures that the list can hold the given capacity
	 * and automatically allocates more array space.</p>
	 * <p>When given a capacity that's smaller than the
	 * current capacity, nothing happens.</p>
	 * @param capacity Needed capacity for the list.
	 */
	private void ensureCapacity(int capacity) {
		// Grows to exactly the requested capacity rather than doubling, so each single add copies
		// the whole array. Adding n elements one by one costs O(n²) copying.
		int size;
		if(this.objects == null) {
			size = 0;
		} else {
			size = this.objects.length;
		}
		if(size >= capacity) {
			return;
		}
		this.MOD = MOD_LIST_EXTEND;
		Object[] array = new Object[capacity];
		if(size > 0) {
			System.arraycopy(this.objects, 0, array, 0, this.objects.length);
		}
		this.objects = array;
	}
	
	/**
	 * <p>Tries to make the array smaller by removing
	 * null elements.</p>
	 */
	public void trim() {
		if(this.objects == null) {
			return;
		}
		// The first pass counts nulls so the new array can be sized exactly. For [a, null, b],
		// skip is 1 and the result is [a, b]. Nulls stored on purpose are removed as well.
		int skip = 0;
		for(int i = 0; i < this.objects.length; i++) {
			if(this.objects[i] == null) {
				skip++;
			}
		}
		this.MOD = MOD_LIST_TRIM;
		// When every slot is null, the list goes back to the null-array empty state.
		if(skip == this.objects.length) {
			this.objects = null;
			return;
		}
		Object[] array = new Object[this.objects.length-skip];
		skip = 0;
		for(int i = 0; i < this.objects.length; i++) {
			if(this.objects[i] == null) {
				skip++;
			} else {
				array[i-skip] = this.objects[i];
			}
		}
		this.objects = array;
	}
	
	/**
	 * <p>Creates a new array containing all Objects of the ArrayList.
	 * The ArrayList is not changed. The array is of the size of
	 * the current ArrayList size.</p>
	 * @return Object[] Array with the Objects of the ArrayList
	 */
	public Object[] toArray() {
		// An empty list yields a zero-length array.
		if(this.objects == null) {
			return new Object[0];
		}
		Object[] array = new Object[this.objects.length];
		System.arraycopy(this.objects, 0, array, 0, this.objects.length);
		return array;
	}
	
	/**
	 * @param array Array to write the Objects into.
	 * @return Object[] Array with the Objects of the ArrayList
	 * @see java.util.List#toArray(Object[])
	 */
	public Object[] toArray(Object[] array) {
		// An empty list returns the given array, with its first slot set to null if it has one.
		if(this.objects == null) {
			if(array.length > 0) {
				array[0] = null;
			}
			return array;
		}
		if(array.length < this.objects.length) {
			array = (Object[]) Array.newInstance(array.getClass().getComponentType(), this.objects.length);
		}
		System.arraycopy(this.objects, 0, array, 0, this.objects.length);
		// Following the List contract, the slot just after the last element is set to null so
		// callers can find the end.
		if(array.length > this.objects.length ) {
			array[this.objects.length] = null;
		}
		return array;
	}
	
	/**
	 * @param index Index of the object to return
	 * @return Object The Object at the given index
	 * @throws ArrayIndexOutOfBoundsException
	 * @see ObjectArrayList#getSize()
	 * @see ObjectArrayList#getObject(int)
	 */
	public E get(int index) throws ArrayIndexOutOfBoundsException {
		return (E) this.getObject(index);
	}
	
	/**
	 * Removes the object from the list.
	 * @param index
	 * @return Object The object that was removed.
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public E remove(int index) throws ArrayIndexOutOfBoundsException {
		// Removing from an empty list returns null without checking the index.
		if(this.objects == null) {
			return null;
		}
		if(index < 0 || index >= this.objects.length) {
			throw new ArrayIndexOutOfBoundsException(this.getClass().getName()+"remove( "+index+")");
		}
		this.MOD = MOD_LIST_CHANGE;
		E old = (E) this.objects[index];
		// Every removal allocates a new array one shorter and copies both sides of the index.
		Object[] array = new Object[this.objects.length-1];
		System.arraycopy(this.objects, 0, array, 0, index);
		System.arraycopy(this.objects, index+1, array, index, this.objects.length-index-1);
		this.objects = array;
		return old;
	}
	
	/**
	 * @param object Object to be removed from the list, if present
	 * @return boolean Whether the object was removed
	 * @see java.util.List#remove
	 */
	public boolean remove(Object object) {
		if(this.objects == null) {
			return false;
		}
		int index = this.getIndexOf(object);
		if(index < 0) {
			return false;
		}
		this.remove(index);
		return true;
	}
	
	/**
	 * @param collection Collection that contains the elements to be removed from the list
	 * @return boolean Whether the list changed
	 * @see java.util.List#removeAll(Collection)
	 */
	public boolean removeAll(Collection<?> collection) {
		if(this.objects == null) {
			return false;
		}
		// Every element that the collection contains is removed, duplicates included; a stored
		// null stays unless the collection contains null.
		int size = this.objects.length;
		for(int i = size-1; i >= 0; i--) {
			if(collection.contains(this.objects[i])) {
				this.remove(i);
			}
		}
		this.MOD = MOD_LIST_CHANGE;
		return this.objects.length != size;
	}
	
	/**
	 * @param fromIndex 
	 * @param toIndex 
	 * @throws ArrayIndexOutOfBoundsException From must be smaller than To.
	 * @see java.util.AbstractList#removeRange
	 */
	protected void removeRange(int fromIndex, int toIndex) throws ArrayIndexOutOfBoundsException {
		if(this.objects == null || this.objects.length == 0) {
			return; // Nothing to be done
		}
		if(fromIndex < 0 || fromIndex >= this.objects.length || fromIndex >= toIndex || fromIndex >= this.objects.length) {
			throw new ArrayIndexOutOfBoundsException(this.getClass().getName()+"removeRange( "+fromIndex+","+toIndex+")");
		}
		// The new length is the old length minus (toIndex - fromIndex). For length 5, from 1 and
		// to 3, the result keeps [0], [3] and [4].
		Object[] array = new Object[(this.objects.length+fromIndex)-toIndex];
		System.arraycopy(this.objects, 0, array, 0, fromIndex);
		System.arraycopy(this.objects, toIndex, array, fromIndex, this.objects.length-toIndex);
		this.MOD = MOD_LIST_CHANGE;
		this.objects = array;
	}
	
	/**
	 * @return size of the list; 0 if the list is empty
	 * @see java.util.List#size()
	 */
	public int size() {
		return this.getSize();
	}
	
// Standard methods
	/**
	 * <p>Copies the ObjectArrayList into a new, complete
	 * independent one.</p>
	 * @see java.lang.Object#clone()
	 */
	public ObjectArrayList<E> clone() {
		ObjectArrayList<E> clone = null;
		try {
			clone = (ObjectArrayList<E>) super.clone();
			// Copies only the array, so the clone's elements are the same objects as this list's.
			// MOD is copied as it stands.
			if(this.objects != null) {
				clone.objects = this.objects.clone();
			}
		} catch (CloneNotSupportedException e) {}
		return clone;
	}
	
	/**
	 * The OALIterator is a Iterator implementation
	 * for efficient access to the ObjectArrayList. 
	 */
	private class OALIterator implements ListIterator<E> {
		
		/**
		 * Actual position.
		 */
		private int position = -1;
		
		/**
		 * Creates a OALIterator over the objects. 
		 */
		public OALIterator() {
			// Creating an iterator lifts MOD to 4 or more, which lets every iterator on this list
			// run until the next direct list change.
			MOD = MOD_LISTITERATOR_CREATE;
		}
		
		/**
		 * @return boolean
		 * @throws IllegalStateException If the mod of the 
		 * ObjectArrayList was changed by another method than
		 * by this Interator. Removing is allowed
		 * @see java.util.ListIterator#hasNext()
		 */
		public boolean hasNext() {
			if(MOD < MOD_LISTITERATOR_CREATE) {
				throw new IllegalStateException(getClass().getName()+".remove( )");
			}
			if(objects != null && objects.length > this.position+1) {
				return true;
			}
			return false;
		}
		
		/**
		 * @return Object The next Object
		 * @see java.util.ListIterator#next()
		 */
		public E next() {
			if(MOD < MOD_LISTITERATOR_CREATE) {
				throw new IllegalStateException(getClass().getName()+".remove( )");
			}
			// Running past the end returns null instead of throwing NoSuchElementException.
			if(objects == null || objects.length <= this.position+1) {
				return null;
			}
			MOD = MOD_LISTITERATOR_NEXT;
			return (E) objects[++this.position];
		}
		
		/**
		 * @return boolean
		 * @see java.util.ListIterator#hasPrevious()
		 */
		public boolean hasPrevious() {
			if(MOD < MOD_LISTITERATOR_CREATE) {
				throw new IllegalStateException(getClass().getName()+".remove( )");
			}
			if(objects != null && this.position >= 0) {
				return true;
			}
			return false;
		}
		
		/**
		 * @return Object The previous Object
		 * @see java.util.ListIterator#previous()
		 */
		public E previous() {
			if(MOD < MOD_LISTITERATOR_CREATE) {
				throw new IllegalStateException(getClass().getName()+".remove( )");
			}
			// Returns null when position is below 1. Otherwise it steps back first, so it returns
			// the element before the one last returned by next.
			if(objects == null || 1 > this.position) {
				return null;
			}
			MOD = MOD_LISTITERATOR_LAST;
			return (E) objects[--this.position];
		}
		
		/**
		 * @return int
		 * @see java.util.ListIterator#nextIndex()
		 */
		public int nextIndex() {
			if(MOD < MOD_LISTITERATOR_CREATE) {
				throw new IllegalStateException(getClass().getName()+".remove( )");
			}
			return this.position;
		}
		
		/**
		 * @return int
		 * @see java.util.ListIterator#previousIndex()
		 */
		public int previousIndex() {
			if(MOD < MOD_LISTITERATOR_CREATE) {
				throw new IllegalStateException(getClass().getName()+".remove( )");
			}
			return this.position-1;
		}
		
		/**
		 * Removes the low-level Object from the ObjectArrayList.
		 * @throws IllegalStateException If modification was
		 * applied to the ObjectArrayList from another object.
		 * @see java.util.ListIterator#remove()
		 */
		public void remove() throws IllegalStateException {
			if(MOD < MOD_LISTITERATOR_CREATE) {
				throw new IllegalStateException(getClass().getName()+".remove( )");
			}
			// The list's remove sets MOD to 3, so MOD must be restored to 6 below or this iterator
			// would refuse to continue.
			ObjectArrayList.this.remove(this.position);
			// Stepping back keeps the next call to next on the element that slid into the removed
			// slot. The lower bound is -1, the before-first state.
			--this.position;
			if(this.position < -1) {
				this.position = -1;
			}
			MOD = MOD_LISTITERATOR_REMOVE;
		}
		
		/**
		 * Changes the Object currently returned by last, next or set.
		 * @see java.util.ListIterator#set(Object)
		 */
		public void set(E obj) {
			if(MOD < MOD_LISTITERATOR_CREATE) {
				throw new IllegalStateException(getClass().getName()+".set( Object)");
			}
			// Writes at the position last returned. Before any call to next, position is -1 and
			// setObject throws.
			ObjectArrayList.this.setObject(this.position, obj);
			MOD = MOD_LISTITERATOR_SET;
		}
		
		/**
		 * @see java.util.ListIterator#add(Object)
		 */
		public void add(E obj) {
			if(MOD < MOD_LISTITERATOR_CREATE) {
				throw new IllegalStateException(getClass().getName()+".add( Object)");
			}
			// Appends at the end of the list, not at the iterator position. addObject sets MOD to
			// 1, which the next line lifts back to 5.
			ObjectArrayList.this.addObject(obj);
			MOD = MOD_LISTITERATOR_EXTEND;
		}
	}
	
	/**
	 * @see ObjectArrayList#setObject(int, Object)
	 */
	public E set(int index, E element) {
		return setObject(index, element);
	}
	
}
