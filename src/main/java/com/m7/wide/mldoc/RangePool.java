package com.m7.wide.mldoc;

/**
 * A pool of Range objects. Only one instance of any object in the pool
 * is used at a time and it can be used for any size of Range object.
 */
public class RangePool extends ObjectPool {
////////////////////////////////////////////// Constants 

   /** Maximum number of objects in the pool. */
   private final static int MAX_COUNT = 18;

////////////////////////////////////////////// Member Variables 

   private static ObjectPool mPool;

////////////////////////////////////////////// Private Constructor

   private RangePool() {
      // Keeps at most 18 idle Ranges; further freed ones are discarded.
      super(MAX_COUNT);
   }

////////////////////////////////////////////// Abstract Methods Implementation 

   protected Object newObject() {
      return new Range();
   }

   /**
    * Reset on reuse so a borrowed Range is empty with bias false, matching a new Range().
    */
   protected void initObject(Object obj) {
      Range range = (Range)obj;
      range.mLength = 0;
      range.mOffset = 0;
      range.mIsForwardBias = false;
   }

////////////////////////////////////////////// Public Static Methods 

   /** Borrows a Range from the pool of size 0. */
   public static Range borrow() {
      // The single shared pool is created on first borrow.
      if (mPool == null) {
         mPool = new RangePool();
      }
      Range range = (Range)mPool.borrowObject();
      return range;
   }

   /** Borrows a Range from the pool with the same values as the passed range. */
   public static Range borrow(Range r) {
      Range br = borrow();
      br.setRange(r);
      return br;
   }

   /** Borrows a Range from the pool with the passed offset and length. */
   public static Range borrow(int offset, int len) {
      Range br = borrow();
      br.setRange(offset, len);
      return br;
   }

   /** Borrows a Range from the pool with the passed offset and bias. */
   public static Range borrow(int offset, boolean isForwardBias) {
      Range br = borrow();
      br.setRange(offset, isForwardBias);
      return br;
   }

   /** Free a Range back to the pool. */
   public static void free(Range obj) {
      // Requires a prior borrow, since mPool is created only there. The Range must not be used
      // after being freed, because the next borrow may hand it out again.
      mPool.freeObject(obj);
   }
} // end of class RangePool
