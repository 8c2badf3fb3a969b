/*
 * Routes each request to a controller method chosen from the path after the servlet mapping. init
 * reads the controller package, request encoding, context class and upload size limit, and builds
 * one MultipartFileUpload shared by all requests. service splits the path into controller, action
 * and string arguments, and wraps multipart requests. It then builds an ActionContext, stores it
 * in the thread-local factory, creates the controller by reflection, invokes the action and
 * renders the returned IView. Failures become 404 or 500 responses. The finally block deletes
 * upload temp files, ages the session flash and clears the thread-local context.
 */
package org.dranonix.tinymvc;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.fest.reflect.core.Reflection;
import org.fest.reflect.exception.ReflectionError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dranonix.tinymvc.multipart.MultipartFileUpload;
import org.dranonix.tinymvc.multipart.MultipartHttpServletRequest;
import org.dranonix.util.UrlPathHelper;

/**
 * MVC请求调度控制器，根据请求路径找到相应的Controller和Action，
 * Controller与Action对应规则为：Controller结尾加上Controller单词，
 * Action与Java方法一致，Controller和Action之后的路径当做参数传递。
 * 例如： /home/index,其中home为Controller名称，index为Action名称。
 * 
 * <p> 在web.xml文件配置Servlet参数
 * <pre>
 * 	  <servlet>
 * 	  	<servlet-name>dispatchServlet</servlet-name>
 * 	  	<!-- 存放Contoroller的java包完整路径 -->
 * 		<init-param>
 * 			<param-name>Controller.Package</param-name>
 * 			<param-value>com.example.web.controller</param-value>
 * 		</init-param>
 * 		<!-- 自定义的ActionContext对象完整路径，默认由框架实现 -->
 * 		<init-param>
 * 			<param-name>Context.Class</param-name>
 * 			<param-value>com.example.web.MyActionContext</param-value>
 * 		</init-param>
 * 		<!-- 请求编码格式 -->
 * 		<init-param>
 * 			<param-name>Request.Encoding</param-name>
 * 			<param-value>UTF-8</param-value>
 * 		</init-param>
 * 		<!-- 最大的上传文件的大小，单位：字节  -->
 * 		<init-param>
 * 			<param-name>FileUpload.Size</param-name>
 * 			<param-value>31457280</param-value>
 * 		</init-param>
 * 	  	<load-on-startup>0</load-on-startup>
 * 	  </servlet>
 *  	<servlet-mapping>
 *  		<servlet-name>dispatchServlet</servlet-name>
 *  		<url-pattern>*.do</url-pattern>
 *  	</servlet-mapping>
 * <pre>
 * </p>
 * 
 * <p>Controller：是一个Java对象，必须实现IController接口。</p>
 * 
 * <p>Action：在Controller中方法即为Action，返回值必须为IView接口，
 * Action之后的路径按顺序作为字符串参数传入，缺少的参数传入null。
 * </p>
 */
public class DispatchServlet extends HttpServlet {
	protected static final Logger logger = LoggerFactory.getLogger(DispatchServlet.class);
	/**
	 * Names of the init parameters that init reads from the servlet configuration.
	 */
	protected static final String CONTROLLER_PACKAGE_KEY = "Controller.Package";
	protected static final String REQUEST_ENCODIG_KEY = "Request.Encoding";
	protected static final String ACTION_CONTEXT_KEY = "Context.Class";
	protected static final String FILE_UPLOAD_SIZE_KEY = "FileUpload.Size";
	/**
	 * Appended to the capitalized first path segment to form the simple class name looked up in
	 * controllerPackage.
	 */
	protected static final String CONTROLLER_SUFFIX = "Controller";
	
	/**
	 * 存放Controller的包名
	 */
	private String controllerPackage = null;
	
	/**
	 * 请求编码
	 */
	private String requestEncoding = "UTF-8";
	
	/**
	 * 默认使用框架的处理Context
	 */
	private String actionContextClass = "org.dranonix.tinymvc.ActionContext";
	
	
	/**
	 * 请求和文件上传
	 */
	private MultipartFileUpload fileUpload = null;
	
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		// super.init stores the config; without it getServletContext below would have no context
		// to return.
		super.init(config);
		String packageName = config.getInitParameter(CONTROLLER_PACKAGE_KEY);
		// Without a controller package no class name can be built, so init fails and the container
		// does not put the servlet into service.
		if(packageName == null) {
			String message = "Can not find init parameter '" + CONTROLLER_PACKAGE_KEY + "'";
			if(logger.isErrorEnabled()) {
				logger.error(message);
			}
			throw new ServletException(message);
		}
		this.controllerPackage = packageName;
		
		String encodingName = config.getInitParameter(REQUEST_ENCODIG_KEY);
		if(encodingName != null) {
			this.requestEncoding = encodingName;
		}
		
		String contextClassName = config.getInitParameter(ACTION_CONTEXT_KEY);
		if(contextClassName != null) {
			this.actionContextClass = contextClassName;
		}
		
		// 默认为30M
		long fileUploadSize = 30 * 1024 * 1024;
		String fileUploadSizeValue = config.getInitParameter(FILE_UPLOAD_SIZE_KEY);
		if(fileUploadSizeValue != null) {
			// A non-numeric value throws NumberFormatException out of init.
			fileUploadSize = Long.parseLong(fileUploadSizeValue);
		}
		// 处理文件上传
		fileUpload = new MultipartFileUpload();
		// 单位字节
		fileUpload.setMaxFileSize(fileUploadSize);
		// The servlet container publishes its per-application temp directory under this standard
		// attribute; uploads larger than the in-memory threshold are spilled there.
		File tempdir = (File) getServletContext().getAttribute("javax.servlet.context.tempdir");
		fileUpload.setTempPath(tempdir.getAbsolutePath());	
		// encodingName is null when Request.Encoding is absent; resolveMultipart then falls back
		// to the request's character encoding, which service sets to requestEncoding beforehand.
		fileUpload.setEncoding(encodingName);
	}
	
	/**
	 * 获取Servlet之后的路径
	 * 
	 * @param request HTTP请求对象
	 * @param encoding 对路径进行解码的编码
	 * @return Servlet映射之后的路径，已去除开头和结尾的/
	 */
	private String getPathWithinServletMapping(HttpServletRequest request, String encoding) {
		String path = UrlPathHelper.getPathWithinServletMapping(request, encoding);
		// 去除开头的/
		if(path.startsWith("/")) {
			// Only one leading and one trailing slash are stripped, e.g. "/home/index/" becomes
			// "home/index".
			path = path.substring(1);
		}
		// 去除结尾的/
		if(path.endsWith("/")) {
			path = path.substring(0,path.length()-1);
		}
		return path;
		
	}
	
	/**
	 * 获取调用方法对象
	 * 
	 * @param methods 方法列表
	 * @param action 方法名称
	 * @return 方法对象
	 */
	private Method getActionMethod(Method[] methods, String action) {
		// The first public method with a matching name wins. getMethods returns methods in no
		// particular order, so which overload is chosen is not defined.
		for(Method method : methods) {
			if(method.getName().equals(action)) {
				return method;
			}
		}
		return null;
	}
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// 设置编码格式
		request.setCharacterEncoding(requestEncoding);
		// 获得请求路径
		String pathWithinServletMapping = getPathWithinServletMapping(request,requestEncoding);
		if(logger.isInfoEnabled()) {
			logger.info("Path within servlet mapping is : '" + pathWithinServletMapping + "'");
		}
		// 将请求路径根据/分割
		String pathItems[] = StringUtils.split(pathWithinServletMapping,"/");
		// StringUtils.split drops empty tokens, so "home//index" still yields [home, index]. A
		// bare "home" yields one item and gets a 404.
		if(pathItems.length < 2) {
			if(logger.isErrorEnabled()) {
				logger.error("Can not find controller and action in uri path");
			}
			response.sendError(HttpServletResponse.SC_NOT_FOUND,"Can not find controller and action in uri path");
			return;
		}
		
		// /index/test -> IndexController
		String controller = StringUtils.capitalize(pathItems[0]) + CONTROLLER_SUFFIX;
		// /index/test -> test
		String action = pathItems[1];
		// /index/test/a/b/c -> a,b,c
		List<String> params = Arrays.asList(pathItems).subList(2, pathItems.length);
		
		IView view = null;
		
		HttpServletRequest processedRequest = null;
		
		try {
			if(fileUpload.isMultipart(request)) {
				// 处理文件上传
				processedRequest = fileUpload.resolveMultipart(request);
			} else {
				processedRequest = request;
			}
			// getSession() creates a session when none exists, so every dispatched request ends up
			// with one and with a Flash in it.
			HttpSession session = processedRequest.getSession();
			
			ServletContext servletContext = this.getServletContext();
			
			// 获取上下文对象
			Class<? extends ActionContext> actionContextType = Reflection.type(actionContextClass).loadAs(ActionContext.class);
			ActionContext actionContext = Reflection.constructor().in(actionContextType).newInstance();
			actionContext.setRequest(processedRequest);
			actionContext.setResponse(response);
			actionContext.setSession(session);
			// 设置验证信息
			actionContext.setFlash(Flash.getFlash(session));
			actionContext.setServletContext(servletContext);
			// Saved before the controller exists so code running later on this thread can reach
			// the same context through the factory.
			ActionContextFactory.save(actionContext);
			
			String controllerClassName = controllerPackage + "." + controller;
			Class<? extends IController> controllerType = Reflection.type(controllerClassName).loadAs(IController.class);
			IController controllerInstance = Reflection.constructor().in(controllerType).newInstance();
			controllerInstance.setActionContext(ActionContextFactory.get());
			
			// getMethods lists public methods only, inherited ones included. A request for
			// "getActionContext" finds that method but is rejected below because its return type
			// is not an IView.
			Method[] methods = controllerType.getMethods();
			
			Method actionMethod = getActionMethod(methods, action);
			List<Object> paramValues = new ArrayList<Object>();
			// A missing method, or one whose declared return type is not IView or a subtype,
			// yields 404.
			if(actionMethod != null && IView.class.isAssignableFrom(actionMethod.getReturnType())) {
				Class[] paramTypes = actionMethod.getParameterTypes();
				// One argument per declared parameter. For action(String a, String b) and path
				// "/home/index/x" the call gets ["x", null], and extra path segments are ignored.
				// Arguments are always Strings, so a non-String parameter type makes invoke throw
				// IllegalArgumentException, answered with 500.
				for(int i = 0; i < paramTypes.length; i++) {
					if(i < params.size()) {
						paramValues.add(params.get(i));
					} else {
						paramValues.add(null);
					}
				}
				
				view = (IView) actionMethod.invoke(controllerInstance, paramValues.toArray());
				// A null view renders nothing; the action is then responsible for the response.
				if(view != null) {
					view.render(processedRequest, response);
				}
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND,"Can not find action '" + action + "'");
			}
			
		} catch (ReflectionError e) {
			// Raised by the reflection library when the context or controller class cannot be
			// loaded, cast or instantiated, e.g. no HomeController in the package.
			String message = "Create controller '" + controller + "' error";
			if(logger.isErrorEnabled()) {
				logger.error(message,e);
			}
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,message);
			return;
		} catch (IllegalAccessException e) {
			String message = "Invoke action '" + action + "' in controller [ " + controller
					+ " ] error";
			if(logger.isErrorEnabled()) {
				logger.error(message,e);
			}
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,message);
			return;
		} catch (IllegalArgumentException e) {
			String message = "Invoke action '" + action + "' in controller [ " + controller
					+ " ] error";
			if(logger.isErrorEnabled()) {
				logger.error(message,e);
			}
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,message);
			return;
		} catch (InvocationTargetException e) {
			// Wraps an exception thrown inside the action method itself; the cause is logged with
			// it.
			String message = "Invoke action '" + action + "' in controller [ " + controller
					+ " ] error";
			if(logger.isErrorEnabled()) {
				logger.error(message,e);
			}
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,message);
			return;
		} catch (Exception e) {
			// Catches everything else, including exceptions from view.render and from multipart
			// parsing.
			if(logger.isErrorEnabled()) {
				logger.error("",e);
			}
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		} finally {
			// Only a wrapper created by resolveMultipart owns temp files, so a plain request is
			// never passed to cleanup.
			if(processedRequest != request && processedRequest instanceof MultipartHttpServletRequest) {
				// 删除文件信息
				fileUpload.cleanupMultipart((MultipartHttpServletRequest)processedRequest);
			}
			
			// Every dispatched request ages each flash entry once. An entry set in request N has
			// ttl 2, drops to 1 after N, is still readable in N+1, then reaches 0 and is removed.
			// A request that failed before its context was saved has none.
			ActionContext actionContext = ActionContextFactory.get();
			Flash flash = actionContext != null ? actionContext.getFlash() : null;
			if(flash != null) {
				flash.decrease();
			}
			// 删除Action上下文对象
			ActionContextFactory.remove();
		}
		
	}
}
