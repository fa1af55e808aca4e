package com.m7.wide.mldoc;

import java.awt.Rectangle;

/**
 * A pool of Rectangle objects. Only one instance of any object in the pool
 * is used at a time and it can be used for any size of Rectangle object.
 */
public class RectanglePool extends ObjectPool {
////////////////////////////////////////////// Constants 

   /** Maximum number of objects in the pool. */
   private final static int MAX_COUNT = 20;

////////////////////////////////////////////// Member Variables 

   private static ObjectPool mPool;

////////////////////////////////////////////// Private Constructor

   private RectanglePool() {
      // Keeps at most 20 idle Rectangles; further freed ones are discarded.
      super(MAX_COUNT);
   }

////////////////////////////////////////////// Abstract Methods Implementation 

   protected Object newObject() {
      return new Rectangle();
   }

   /**
    * Reset on reuse so a borrowed Rectangle is all zeros, like a new Rectangle().
    */
   protected void initObject(Object obj) {
      ((Rectangle)obj).setBounds(0, 0, 0, 0);
   }

////////////////////////////////////////////// Public Static Methods 

   /** Borrows a Rectangle from the pool of size 0. */
   public static Rectangle borrow() {
      // The single shared pool is created on first borrow.
      if (mPool == null) {
         mPool = new RectanglePool();
      }
      Rectangle rectangle = (Rectangle)mPool.borrowObject();
      return rectangle;
   }

   /** Borrows a Rectangle from the pool with the same values as the passed Rectangle. */
   public static Rectangle borrow(Rectangle r) {
      Rectangle br = borrow();
      br.setBounds(r);
      return br;
   }

   /** Borrows a Rectangle from the pool with the passed x,y,w,h values. */
   public static Rectangle borrow(int x, int y, int width, int height) {
      Rectangle br = borrow();
      br.setBounds(x, y, width, height);
      return br;
   }

   /** Free a Rectangle back to the pool. */
   public static void free(Rectangle r) {
      // Requires a prior borrow, since mPool is created only there. The Rectangle must not be used
      // after being freed, because the next borrow may hand it out again.
      mPool.freeObject(r);
   }
} // end of class RectanglePool
