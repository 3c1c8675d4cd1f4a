/*
 * Builds cglib subclass proxies whose calls all pass through intercept, which runs a license check
 * before methods carrying AuthorizationMethod. Each proxy gets its own interceptor that holds the
 * proxied class's name, used as the key for permission lookups. The heap counter makes only the
 * outermost annotated call on an interceptor run the check, so annotated methods called from
 * inside it go straight to the superclass.
 */
package com.garsalix.authorization;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * 中间件整体对外使用接口，负责授权校验。
 */
public class KGFacadeCglib implements MethodInterceptor{
	
	private String clazzName;
	/**
	 * Above zero while an annotated call is running on this interceptor, which makes nested
	 * annotated calls skip the check.
	 */
	private int heap;

	/**
	 * Both getInstance overloads share this, so every proxy has a fresh interceptor named after
	 * the class.
	 */
	private static Enhancer createEnharcer(Class<?> clazz){
		KGFacadeCglib cglib = new KGFacadeCglib();
		cglib.setClazzName(clazz.getName());
		Enhancer enhancer = new Enhancer();
		enhancer.setSuperclass(clazz);
		enhancer.setCallback(cglib);
		return enhancer;
	}
	
	/**
	 * 返回clazz类的代理对象。
	 * @param Class<?> clazz 类。
	 * @return 返回clazz类的代理对象
	 */
	public static Object getInstance(Class<?> clazz){
		return createEnharcer(clazz).create();
	}
	
	/**
	 * 返回clazz类的重载构造方法的代理对象。
	 * @param Class<?> clazz 类。
	 * @param Class<?>[] argumentTypes 构造方法参数类型。
	 * @param Object[] arguments 构造方法参数对象。
	 * @return 返回clazz类的代理对象
	 */
	public static Object getInstance(Class<?> clazz, Class<?>[] argumentTypes, Object [] arguments){
		return createEnharcer(clazz).create(argumentTypes, arguments);
	}

	/**
	 * 拦截方法调用，带有AuthorizationMethod注解的方法在执行前做授权判断。
	 */
	@Override
	public Object intercept(Object obj, Method method, Object[] args,MethodProxy methodproxy) throws Throwable {
		AuthorizationMethod authorization = method.getAnnotation(AuthorizationMethod.class);
		Object retObj = null;
		if (authorization != null  && heap == 0) {
			try {
				heap++;
				boolean auth = authorization.authEx();
				System.out.print(clazzName + method.getName() + authorization + auth);
				if (auth) {
					// This returns normally only when license() accepts the license, so
					// invokeSuper runs only after that; otherwise the exception reaches the
					// caller.
					KGLicense.authorization(clazzName, method.getName());
					retObj = methodproxy.invokeSuper(obj, args);
				} else {
					// With authEx false, a method missing from the class's licensed list is not
					// run and null is returned instead of an exception.
					if(KGLicense.authorizationNoEx(clazzName, method.getName())){
						retObj = methodproxy.invokeSuper(obj, args);
					}
				}
			} finally {
				// In finally so that a failed check or a throwing method cannot leave heap above
				// zero and turn off later checks.
				heap--;
			}
		} else {
			retObj = methodproxy.invokeSuper(obj, args);
		}
		return retObj;
	}

	/**
	 * 获取这个授权类的类名
	 * @return
	 */
	public String getClazzName() {
		return clazzName;
	}

	/**
	 * 设置这个授权类的类名
	 * @param clazzName
	 */
	public void setClazzName(String clazzName) {
		this.clazzName = clazzName;
	}

}
