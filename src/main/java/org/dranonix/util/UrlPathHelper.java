/*
 * Turns a request URI into the path after the servlet mapping, decoding it with the given charset,
 * for both prefix and extension mappings.
 */
package org.dranonix.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.UriUtils;

/**
 * 请求路径辅助类
 */
public final class UrlPathHelper {

	/**
	 * 获取请求在Servlet映射之后的路径，按指定编码解码，并去除;jsessionid=等路径参数。
	 * 前缀映射（例如/mvc/*）去除前缀，扩展名映射（例如*.do）去除扩展名。
	 * 例如：上下文路径为/app时，/app/home/index.do和/app/mvc/home/index都返回/home/index。
	 * 
	 * @param request HTTP请求对象
	 * @param encoding 对路径进行解码的编码
	 * @return Servlet映射之后的路径
	 */
	public static String getPathWithinServletMapping(HttpServletRequest request, String encoding) {
		// 使用未解码的请求URI，按指定编码解码
		String uri = request.getRequestURI().substring(request.getContextPath().length());
		// Path parameters are cut before decoding, so ;jsessionid=x1 is dropped while an encoded
		// %3B inside a segment is kept.
		String path = UriUtils.decode(uri.replaceAll(";[^/]*", ""), encoding);
		if(request.getPathInfo() != null) {
			// 前缀映射：去除Servlet路径
			return path.substring(Math.min(request.getServletPath().length(), path.length()));
		}
		// 扩展名映射：去除最后一段路径的扩展名
		int dot = path.lastIndexOf('.');
		// Only a dot after the last slash counts as an extension: /home/index.do becomes
		// /home/index, but /a.b/c is unchanged.
		return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
	}

	private UrlPathHelper() {
	}
}
