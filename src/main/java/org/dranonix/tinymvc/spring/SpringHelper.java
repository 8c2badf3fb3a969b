package org.dranonix.tinymvc.spring;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.dranonix.tinymvc.ActionContext;

public final class SpringHelper {

	private static final Logger logger = LoggerFactory
			.getLogger(SpringHelper.class);

	/**
	 * Get bean from spring IoC container.
	 * 
	 * @param id
	 *            bean id.
	 * @param servletContext
	 *            servlet context holding the web application context.
	 * @return null if no bean is found.
	 */
	public static Object getBean(String id, ServletContext servletContext) {
		// The servlet context must hold a root web application context, or wac is null and getBean
		// throws an uncaught NullPointerException.
		WebApplicationContext wac = WebApplicationContextUtils
				.getWebApplicationContext(servletContext);
		try {
			return wac.getBean(id);
		} catch (BeansException e) {
			logger.error("Can not find bean '" + id
					+ "' in Application Context", e);
			return null;
		}
	}

	/**
	 * Get type-specific bean from spring IoC container.
	 * 
	 * @param id
	 *            bean id.
	 * @param <T>
	 *            type
	 * @param type
	 *            expected type, eg. String.class.
	 * @param servletContext
	 *            servlet context holding the web application context.
	 * @return null if no bean is found.
	 */
	public static <T> T getBean(String id, Class<T> type,
			ServletContext servletContext) {
		WebApplicationContext wac = WebApplicationContextUtils
				.getWebApplicationContext(servletContext);
		try {
			// A bean of another type raises a BeansException subclass, so a type mismatch also
			// yields null.
			return wac.getBean(id, type);
		} catch (BeansException e) {
			logger.error("Cant not find bean '" + id + "' with class '"
					+ type.getName() + "'", e);
			return null;
		}
	}

	/**
	 * Convenience overloads that use the action context's servlet context.
	 */
	public static Object getBean(String id, ActionContext actionContext) {
		return getBean(id, actionContext.getServletContext());
	}

	public static <T> T getBean(String id, Class<T> type,
			ActionContext actionContext) {
		return getBean(id, type, actionContext.getServletContext());
	}

	private SpringHelper() {
	}

}
