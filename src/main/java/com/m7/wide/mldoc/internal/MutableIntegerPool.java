/*
 * Wraps one lazily created, static ObjectPool of MutableInteger holders, built with MAX_COUNT 48;
 * borrow takes a holder from it, optionally setting its value, and free hands it back.
 */
package com.m7.wide.mldoc.internal;

import com.m7.wide.mldoc.ObjectPool;

public class MutableIntegerPool extends ObjectPool
    {
        //--<variables>---------------------------------------------------------
        private static final int     MAX_COUNT = 48;
        private static ObjectPool mPool;

        private MutableIntegerPool()
            {
            super(MAX_COUNT);
            }

        protected Object newObject()
            {
            return new MutableInteger();
            }

        protected void initObject(Object obj)
            {
            ((MutableInteger)obj).value = 0;
            }

        public static MutableInteger borrow()
            {
            if (mPool == null) mPool = new MutableIntegerPool();
            return (MutableInteger)mPool.borrowObject();
            }

        public static MutableInteger borrow(int value)
            {
            // Sets value after borrowing, so the result holds the given number whatever state the
            // holder had before.
            MutableInteger bi = borrow();
            bi.value = value;
            return bi;
            }

        /**
         * Needs an earlier borrow, since only borrow creates the pool.
         */
        public static void free(MutableInteger obj)
            {
            mPool.freeObject(obj);
            }
    }
