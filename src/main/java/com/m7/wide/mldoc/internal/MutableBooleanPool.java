/*
 * Recycles MutableBoolean objects through an ObjectPool sized with MAX_COUNT, whose shared
 * instance is created lazily on the first borrow.
 */
package com.m7.wide.mldoc.internal;

import com.m7.wide.mldoc.ObjectPool;

public class MutableBooleanPool extends ObjectPool
{
	private static final int MAX_COUNT = 8;
	private static ObjectPool mPool;

	/**
	 * Creates a new MutableBooleanPool object.
	 */
	private MutableBooleanPool()
	{
		super(MAX_COUNT);
	}

	@Override
	protected Object newObject()
	{
		return new MutableBoolean();
	}

	/**
	 * Sets the value back to false; borrow(boolean) overwrites it afterwards.
	 */
	@Override
	protected void initObject(Object obj)
	{
		((MutableBoolean)obj).value = false;
	}

	public static MutableBoolean borrow()
	{
		if (mPool == null)
			mPool = new MutableBooleanPool();

		return (MutableBoolean)mPool.borrowObject();
	}

	public static MutableBoolean borrow(boolean b)
	{
		MutableBoolean mb = borrow();
		mb.value = b;
		return mb;
	}

	/**
	 * Requires an earlier borrow call, since the shared pool is only created there.
	 */
	public static void free(MutableBoolean obj)
	{
		mPool.freeObject(obj);
	}
}
