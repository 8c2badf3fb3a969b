/*
 * Parses multipart/form-data requests with Apache Commons FileUpload into a
 * MultipartHttpServletRequest that serves form fields as parameters and files by field name. The
 * setters must be called before resolveMultipart, which reads them on every call; tempPath in
 * particular is used to build the repository File. Parse failures are not thrown but recorded as
 * flags on the returned wrapper. cleanupMultipart must be called afterwards to delete the temp
 * files of items spilled to disk.
 */
package org.dranonix.tinymvc.multipart;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.ArrayUtils;

/**
 * 文件上传辅助类，直接在MVC的HttpServlet中使用文件上传控制。实现范围文件上传，以及Multipart请求参数
 * 的处理和Session的获取。<br/>
 * 在使用该类时，最后调用{@link #cleanupMultipart(MultipartHttpServletRequest)}将临时文件删除。
 * 
 * <p>
 * 具体使用参照如下代码：
 * <pre>
 * MultipartFileUpload fileUpload = new MultipartFileUpload();
 * fileUpload.setTempPath("d:\\temp");// 设置临时存放路径，
 * fileUpload.setMaxFileSize(30 * 1024 * 1024); // 设置文件最大上传值30M
 * fileUpload.setEncoding("UTF-8");
 * ...
 * if(fileUpload.isMultipart(httpServeltRequest)) {
 * 	MultipartHttpServletRequest request = fileUpload.resolveMultipart(httpServeltRequest);
 * 	// 获取名称为file的上传文件流
 * 	MultipartFile file = request.getFile("file");
 * 	file.getInputStream();
 * }
 * ...
 * fileUpload.cleanupMultipart(multipartHttpServletRequest);
 * </pre>
 * </p>
 * 
 * 
 * @see MultipartHttpServletRequest
 * @see MultipartHttpServletRequest#handleSuccess()
 * @see MultipartHttpServletRequest#exceedSizeLimit()
 * @see MultipartFile
 */
public final class MultipartFileUpload {

	/**
	 * 上传文件最大值
	 */
	private long maxFileSize;
	
	/**
	 * 临时文件存放路径
	 */
	private String tempPath;
	
	/**
	 * 解析请求头时使用的编码
	 */
	private String encoding;
	
	/**
	 * 设置可以上传的最大数据量，单位：byte字节
	 * 
	 * @param fileSize
	 *            最大上传文件大小(字节)
	 */
	public void setMaxFileSize(long fileSize) {
		// Applied to each file separately through setFileSizeMax, not to the whole request body.
		maxFileSize = fileSize;
	}
	
	/**
	 * 设置编码格式
	 * 
	 * @param encoding
	 *            编码格式
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * 设置临时文件夹，用来存放上传的文件。超过内存阈值的上传数据会写到该目录，
	 * 具体参照FileUpload组件。
	 * 
	 * @param tempPath
	 *            存放临时文件夹完整的路径，例如：D:\\temp
	 */
	public void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}

	/**
	 * 判断HTTP请求数据是否是Multipart
	 * 
	 * @param request
	 *            HTTP请求数据
	 * @return true HTTP请求数据是Multipart
	 * 
	 * @see org.apache.commons.fileupload.servlet.ServletFileUpload#isMultipartContent(HttpServletRequest)
	 */
	public boolean isMultipart(HttpServletRequest request) {
		return ServletFileUpload.isMultipartContent(request);
	}

	/**
	 * 解析Multipart请求数据，如果没有Multipart请求数据，将会返回空
	 * 的Multipart请求对象。
	 * 
	 * @param request HTTP请求数据
	 * @return Multipart的请求信息
	 */
	@SuppressWarnings("rawtypes")
	public MultipartHttpServletRequest resolveMultipart(HttpServletRequest request) {
		Map<String, String[]> multipartParameters = new HashMap<String, String[]>();
		Map<String, MultipartFile> multipartFiles = new HashMap<String, MultipartFile>();
		
		boolean sizeLimitError = false;
		boolean uploadError = false;
	
		// 创建文件项目工厂对象
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// 阈值尺寸,如果超出该阈值将被放入磁盘
		factory.setSizeThreshold(4096);
		// 设置临时文件存放路径
		factory.setRepository(new File(tempPath));
		// 未声明编码的表单字段按设置的编码解码，未设置时按请求编码
		String charset = encoding != null ? encoding : request.getCharacterEncoding();
		if(charset != null) {
			factory.setDefaultCharset(charset);
		}
		// 创建Apache Java文件上传Servlet对象
		ServletFileUpload upload = new ServletFileUpload(factory);
		
		// 设置单个文件最大上传长度
		upload.setFileSizeMax(maxFileSize);
		
		upload.setHeaderEncoding(encoding);	
	
		try {
			// parseRequest consumes the whole body. If it throws, no items are returned, so both
			// maps stay empty and the wrapper reports no parameters and no files.
			List items = upload.parseRequest(request);
			Iterator itr = items.iterator();
			FileItem item;
			while (itr.hasNext()) {
				item = (FileItem)itr.next();
				if (item.isFormField()) {
					String value = item.getString();
					// 同名参数的值追加到数组中
					String[] curParam = multipartParameters.get(item.getFieldName());
					if(curParam == null){
						multipartParameters.put(item.getFieldName(), new String[]{value});
					}else{
						String[] newParam = (String[]) ArrayUtils.add(curParam, value);
						multipartParameters.put(item.getFieldName(), newParam);
					}
					// Handle regular form field.
				} else {
					MultipartFile multiFile = new MultipartFile(item);
					// A later file part with the same field name replaces the earlier one in this
					// map.
					multipartFiles.put(item.getFieldName(), multiFile);
					// Handle file upload.
				}
			}
	
		} catch (FileUploadException e) {
			// A file over maxFileSize sets both flags, so handleSuccess is false and
			// exceedSizeLimit is true; any other parse failure sets only uploadError.
			if(e instanceof FileUploadBase.FileSizeLimitExceededException){
				sizeLimitError = true;
				uploadError = true;
			}else{
				// 上传错误
				uploadError = true;
			}
		}
		
		// The wrapper is returned even after a failure so callers can test the flags; the
		// underlying request body has already been consumed.
		MultipartHttpServletRequest multiRequest = new MultipartHttpServletRequest(request);
		multiRequest.setMultiParams(multipartParameters);
		multiRequest.setMultiFiles(multipartFiles);
		
		multiRequest.setUploadError(uploadError);
		multiRequest.setSizeLimitError(sizeLimitError);
		
		
		return multiRequest;
	}

	/**
	 * 删除Multipart请求对象上传的临时文件。
	 * 
	 * @param multipartFiles
	 *            上传文件集合
	 */
	protected void cleanupFileItems(Collection multipartFiles) {
		Iterator it = multipartFiles.iterator();
        while (it.hasNext()) {
        	MultipartFile file = (MultipartFile) it.next();
            // delete removes the item's temp file when its data was written to disk.
            file.getFileItem().delete();
        }
	}
	
	/**
	 * 清除Multipart请求对象上传的临时文件，清除失败时忽略异常
	 */
	public void cleanupMultipart(MultipartHttpServletRequest request) {
		if (request != null) {
			try {
				// getMultiFiles is filled only by resolveMultipart. The broad catch keeps a
				// cleanup failure from surfacing in the caller's finally block.
				cleanupFileItems(request.getMultiFiles().values());
			} catch (Throwable ex) {
			}
		}
	}
	
}
