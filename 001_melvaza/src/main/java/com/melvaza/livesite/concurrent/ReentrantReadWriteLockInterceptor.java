/*
 * Serializes calls to intercepted methods through one read-write lock per interceptor instance,
 * choosing the lock from the runtime annotations this class declares. For each call,
 * getLockForMethod picks the write lock for @WriteLock, the read lock for @ReadLock, or no lock at
 * all. invoke then holds that lock around proceed() and releases it in finally. Read-locked
 * methods advised by the same interceptor can run together, while a write-locked method runs
 * alone.
 */
package com.melvaza.livesite.concurrent;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReentrantReadWriteLockInterceptor 
		implements MethodInterceptor {
	/**
	 * Every method this interceptor advises shares this lock, so all of them contend on it.
	 */
	protected ReentrantReadWriteLock mReadWriteLock = null;
	protected final Log mLogger = LogFactory.getLog(getClass()) ;
	
	public ReentrantReadWriteLockInterceptor() {
		mReadWriteLock = new ReentrantReadWriteLock () ;
	}
	
	/**
	 * RUNTIME retention is required because getLockForMethod reads the annotation reflectively;
	 * with the default retention it would never be found.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface WriteLock
	{
		
	}
	@Retention(RetentionPolicy.RUNTIME)
	public @interface ReadLock
	{
		
	}
	
	
	@Override
	public Object invoke(MethodInvocation methodInvocation) throws Throwable {
		Object ret = null;
		Lock lock = getLockForMethod(methodInvocation);
		if(lock != null)		{
			try {
				if(mLogger.isDebugEnabled())
				{
					mLogger.debug("invoke: attempting to acquire lock: " +
							lock.toString() + ", method: " + methodInvocation.getMethod().toString()) ;
				}
				lock.lock();
				if(mLogger.isDebugEnabled())
				{
					mLogger.debug("invoke: successfully acquired lock: " +
							lock.toString() + ", method: " + methodInvocation.getMethod().toString()) ;
				}
				ret = methodInvocation.proceed();
			}	finally {
				lock.unlock();
				if(mLogger.isDebugEnabled())
				{
					mLogger.debug("invoke: released lock: " +
							lock.toString() + ", method: " + methodInvocation.getMethod().toString()) ;
				}
			}
		}
		else {
			ret = methodInvocation.proceed();
		}
		return ret;
	}
	
	protected Lock getLockForMethod(MethodInvocation methodInvocation)
	{
		Method meth = methodInvocation.getMethod();
		// @WriteLock is checked first, so a method carrying both annotations gets the write lock.
		Annotation annotation = methodInvocation.getStaticPart().getAnnotation(WriteLock.class);
		Lock lock = null;
		if(annotation != null)
		{
			if(mLogger.isDebugEnabled())
			{
				mLogger.debug("getLockForMethod: found @WriteLock annotation on method: " +
						meth.toString()) ;
			}
			lock = mReadWriteLock.writeLock();
		}
		else {
			annotation = methodInvocation.getStaticPart().getAnnotation(ReadLock.class);
			if(annotation != null)
			{
				if(mLogger.isDebugEnabled())
				{
					mLogger.debug("getLockForMethod: found @ReadLock annotation on method: " +
							meth.toString()) ;
				}
				lock = mReadWriteLock.readLock();
			}
		}
		return lock;
	}
}
