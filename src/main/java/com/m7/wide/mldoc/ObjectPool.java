package com.m7.wide.mldoc;

import java.util.Stack;

/** A light-weight generic implementation of an object pool. */
public abstract class ObjectPool {
////////////////////////////////////////////// Member Variables

   private short mMaxCount;
   /**
    * Idle objects waiting for reuse. The stack never holds more than mMaxCount of them.
    */
   private Stack mStack;
   private int mCountBorrowed;

////////////////////////////////////////////// Public Methods

   /** Constructor. */
   public ObjectPool(int maxCount) {
      // Stored as a short, so a maxCount above 32767 wraps.
      mMaxCount = (short) maxCount;
      mStack = new Stack();
      mStack.ensureCapacity(maxCount);
   }

   /** Borrows an object from the pool, or creates a new one if pool is empty. */
   public synchronized Object borrowObject() {
      mCountBorrowed++;
      if (mStack.isEmpty()) {
         // Newly created objects are counted as borrowed too, and they skip initObject.
         return newObject();
      }
      Object obj = mStack.pop();
      initObject(obj);
      return obj;
   }

   /** Returns an object back to the pool for reuse. */
   public synchronized void freeObject(Object obj) {
      mCountBorrowed--;
      assert mCountBorrowed>=0;
      // When the pool is full, the returned object is simply dropped. The borrowed count is still
      // decremented.
      if (mStack.size() < mMaxCount) {
         mStack.push(obj);
      }
   }

////////////////////////////////////////////// Protected Methods

   /** Creates a new object. */
   abstract protected Object newObject();

   /** Called after an object is taken out of the pool to ensure that it is in its initial state. */
   abstract protected void initObject(Object obj);
} // end of class ObjectPool
