package com.m7.wide.storage;

import java.io.File;
import java.util.Collection;
import java.util.Set;

public interface IPersistenceStore
{
	public static interface Attribute {
		public int getPosition();
		public String getName();
	}
	
	public static interface StoreType {
		public String getStoreFileName();
		public String getStoreSingletonFileName();
		public String getStoreName();
	}
	
	public static enum Operator {
		Equals("="){
			// Values are equal only through compareTo, so two non-Comparable objects are unequal
			// unless they are the same reference, even if equals() would say otherwise.
			public boolean compare(Object one, Object two) {
				// quick
				if (one == two ) 
					return true;
				
				// null ptr
				if (one == null || two == null)
					return false;
				
				// compare
				if (one instanceof Comparable && two instanceof Comparable)
					return ((Comparable)one).compareTo(two) == 0;
				else
					return false;
			}
		},
		EqualsIgnoreCase("=i"){
			public boolean compare(Object one, Object two) {
				// quick
				if (one == two ) 
					return true;
				
				// null ptr
				if (one == null || two == null)
					return false;
				
				// case indifferent string compare
				if (one instanceof String && two instanceof String) 
					return ((String)one).equalsIgnoreCase((String)two);
				
				// compare comparables
				if (one instanceof Comparable && two instanceof Comparable) 
					return ((Comparable)one).compareTo(two) == 0;
				else
					return false;
					
			}
		},
		NotEquals("<>"){
			public boolean compare(Object one, Object two) {
				// Plain negation, so a null against a value, or non-Comparable operands, count as
				// not equal.
				return !Equals.compare(one, two);
			}
		},
		/**
		 * Negation of EqualsIgnoreCase, parsed from the token "<>c".
		 */
		NotEqualsIgnoreCase("<>c"){
			public boolean compare(Object one, Object two) {
				return !EqualsIgnoreCase.compare(one, two);
			}
		},
		LessThan("<"){
			// Null or non-Comparable operands always give false, even when both are null.
			public boolean compare(Object one, Object two) {
				// null ptr or not comparable
				if (one == null || two == null || !(one instanceof Comparable) ||  !(two instanceof Comparable))
					return false;
				
				// actual compare
				return ((Comparable)one).compareTo(two) < 0;
			}
		},
		GreaterThan(">"){
			public boolean compare(Object one, Object two) {
				// Same rule as LessThan: null or non-Comparable operands give false.
				if (one == null || two == null || !(one instanceof Comparable) ||  !(two instanceof Comparable))
					return false;
				
				return ((Comparable)one).compareTo(two) > 0;
			}
		},
		LessThanOrEquals("<="){
			// Unlike LessThan, two nulls or the same reference give true, while exactly one null
			// gives false.
			public boolean compare(Object one, Object two) {
				// quick
				if (one == two ) 
					return true;
				
				// null ptr
				if (one == null) {
					if (two==null)
						return true;
					else
						return false;
				}
				
				if (two == null) {
					if (one==null)
						return true;
					else
						return false;
				}
				
				// compare
				if (one instanceof Comparable && two instanceof Comparable)
					return ((Comparable)one).compareTo(two) <= 0;
				else
					return false;
			}
		},
		GreaterThanOrEqauls(">="){
			// Same null handling as LessThanOrEquals.
			public boolean compare(Object one, Object two) {
				// quick
				if (one == two ) 
					return true;
				
				// null ptr
				if (one == null) {
					if (two==null)
						return true;
					else
						return false;
				}
				
				if (two == null) {
					if (one==null)
						return true;
					else
						return false;
				}
				
				// compare
				if (one instanceof Comparable && two instanceof Comparable)
					return ((Comparable)one).compareTo(two) >= 0;
				else
					return false;
			}
		},
		In("in"){
			// Membership uses the collection's contains, so equals() decides rather than
			// compareTo. A second operand that is not a Collection gives false, which NotIn turns
			// into true.
			public boolean compare(Object one, Object two) {
				if(two instanceof Collection)
					return ((Collection)two).contains(one);
				return false;
			}
		},
		NotIn("not in"){
			public boolean compare(Object one, Object two) {
				return ! In.compare(one, two);
			}
		},
		;
		
		private final String _val;
		Operator(String val) {
			this._val = val;
		}
		public abstract boolean compare(Object one, Object two);
		
		/**
		 * Looks up an operator by its exact, case-sensitive token. A null or unknown token gives
		 * null, not an exception, so callers must check the result.
		 */
		public static Operator translate(String str) {
			if (str==null)
				return null;
			
			for (Operator op : values()) {
				if (op._val.equals(str))
					return op;
			}
			
			return null;
		}
		
		/**
		 * Returns the token, so translate(op.toString()) gives back the same operator.
		 */
		public String toString() {
			return _val;
		}
	}
	
	public File getDbFolder();
	
	/**
	 * Set the persistable definitions that each define 
	 * different persistable types and
	 * the rules to use when persisting and storing
	 * and accessing this data from the underlying persistence engine.
	 * 
	 * @param definitions
	 * @throws StorageException
	 */
	public void setPersistableDefinitions(PersistableDefinition[] definitions) throws StorageException;
	public PersistableDefinition[] getPersistableDefinitions();
	public PersistableDefinition getDefinition(StoreType table);
	
	/**
	 * Add a persistable to the store.
	 * 
	 * @param p
	 * @throws StorageException
	 */
	PersistableRef add(IPersistable p) throws StorageException;
	
	/**
	 * Write the passed persistable back into store. 
	 * 
	 * @param t
	 * @throws StorageException
	 */
	void modify(final PersistableRef t) throws StorageException;
	
	/**
	 * Remove persistable from store.
	 * 
	 * @param t
	 * @throws StorageException
	 */
	void remove(final PersistableRef t) throws StorageException;
	
	/**
	 * Remove the persistable of the passed type with the passed
	 * unique ID from store.
	 * 
	 * @param type
	 * @param uniqueId
	 * @throws StorageException
	 */
	void remove(StoreType type, Integer uniqueId)  throws StorageException;
	
	/**
	 * Execute a simple query based
	 * on the passed parameters on the passed table.
	 * 
	 * @param table
	 * @param a
	 * @param op
	 * @param o
	 */
	Set<Integer> queryIDs(StoreType table, final Attribute a, final Operator op, final Object o);
	
	Collection<PersistableRef> query(StoreType table,final Attribute a, final Operator op, final Object o);

	int queryCount(StoreType table,final Attribute a, final Operator op, final Object o);

	Set<Integer> queryIDs(StoreType table, final Collection<SimpleQuery> queries);

	Collection<PersistableRef> query(StoreType table, final Collection<SimpleQuery> queries);

	public PersistableRef getSingleton(StoreType table) throws StorageException;
	public void setSingleton(final IPersistable p, final Integer key)  throws StorageException;
	
	PersistableRef getByUniqueId(StoreType table, final Integer uniqueId);
	Collection<PersistableRef> getByUniqueIds(StoreType table, final Collection<Integer> uniqueIds);

	
	void preClose();
	
	/**
	 * Forces write of all modifications to the underlying
	 * persisted media.
	 * 
	 * @throws StorageException
	 */
	void flush() throws StorageException;
	

}
