package org.dranonix.tinymvc.multipart;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * MultipartHttpServletRequest 在 HttpServletRequest 对象上扩展
 * 处理文件上传功能。该封装对象保存从HttpServletRequest对象中解析出的上传文件
 * 和请求参数，并通过请求参数相关方法返回解析出的表单信息。
 * 
 * @see HttpServletRequest
 * @see #getFile
 * @see #getParameter
 * @see MultipartFile
 */
public class MultipartHttpServletRequest extends HttpServletRequestWrapper {
	
	/** 请求参数，包括多重的请求值(multiple parameter values) */
	private Map<String, String[]> params;

	/** 多重部分文件，其中参数名称为HTTP参数name属性值 */
	private Map<String, MultipartFile> files;
	
	/** 表示上传出错的标识 */
	private boolean uploadError;
	/**
	 * Only set together with uploadError by MultipartFileUpload.
	 */
	private boolean sizeLimitError;
	
	public MultipartHttpServletRequest(HttpServletRequest request) {
		// params and files stay null until their setters run. The parameter and file getters must
		// not be called before that.
		super(request);
	}

	public void setMultiParams(Map<String, String[]> params) {
		this.params = params;
	}

	public void setMultiFiles(Map<String, MultipartFile> files) {
		this.files = files;
	}

	public Map<String, MultipartFile> getMultiFiles(){
		return this.files;
	}

	public void setUploadError(boolean uploadError) {
		this.uploadError = uploadError;
	}
	
	public void setSizeLimitError(boolean sizeLimitError) {
		this.sizeLimitError = sizeLimitError;
	}
	
	/**
	 * Also true when the request held no files at all.
	 */
	public boolean handleSuccess() {
		return !this.uploadError;
	}
	
	public boolean exceedSizeLimit() {
		return sizeLimitError;
	}
	
	/**
	 * 指示一个请求对象是否被一个路径URL中的会话标识记录
     *
     * @return <code>true</code> if the session identifier in included
     *		in the request URL; <code>false</code> otherwise
     *
     * @deprecated use {@link #isRequestedSessionIdFromURL} instead.
	 * @see javax.servlet.http.HttpServletRequest
	 */
	@Deprecated
	@Override
	public boolean isRequestedSessionIdFromUrl() {
		return super.isRequestedSessionIdFromUrl();
	}

	/**
	 * 返回虚拟路径对应的真实路径。例如使用路径/index.html，返回值类似
	 * D:\\apache-tomcat\\webapps\\index.html
	 * @param path 虚拟路径
	 * @return 虚拟路径对应的真实路径
	 * @deprecated use {@link javax.servlet.ServletContext#getRealPath(String)}
     *		   instead.
	 * @see javax.servlet.ServletContext
	 */
	@Deprecated
	@Override
	public String getRealPath(String path) {
		return super.getRealPath(path);
	}
	

	/**
	 * 如果Multipart请求中指定的参数name值为文件，那么该方法返回
     * MultipartFile对象。如果该名称不存在返回Null，而不是抛出
     * 异常。  
	 * @param name 文件参数名称
	 * @return 上传的文件
	 */
	public MultipartFile getFile(String name) {
		// Returns null when no file was uploaded under that name.
		return files.get(name);
	}
	
	/**
	 * 根据名称返回请求的参数。当指定Name参数不存在时，则返回空，而非抛出异常。
	 * 名称相同参数，则取第一个参数的值，而不是后面的参数值。
	 * 
	 * @param name 请求参数名称
	 * @return 多个值则返回第一个值，单个值则返回该值。
	 * @see #getParameterValues(String)
	 */
	@Override
	public String getParameter(String name) {
		// Only parsed multipart fields are consulted; query-string parameters of the wrapped
		// request are not visible here.
		String[] values = params.get(name);
		if(values != null && values.length != 0) return values[0];
		return null;
	}
	
	/**
	 * 返回指定名称参数的全部值，不存在时返回空。
	 * 
	 * @param name 请求参数名称
	 * @see #getParameter(String)
	 */
	@Override
	public String[] getParameterValues(String name) {
		// Returns the stored array itself, not a copy.
		return params.get(name);
	}

	/**
	 * 获取请求参数表
	 */
	@Override
	public Map getParameterMap() {
		return params;
	}

	/**
	 * 获取请求参数名称集合
	 */
	@Override
	public Enumeration getParameterNames() {
		// Copied into a Hashtable only to get an Enumeration. Name order follows the Hashtable,
		// not the request.
		Hashtable<String, Object> paramHashtable = new Hashtable<String, Object>();
		Set<String> keys = params.keySet();
		for(String key : keys) {
			String[] value = params.get(key);
			paramHashtable.put(key,value);
		}
		return paramHashtable.keys();
	}
	
}
